/*
 * Probes all of one protocol's endpoints concurrently, each with a 2500 ms port check, and reduces
 * the results to a single ProtocolStatus for display.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.platform.probePort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.probeProtocolEndpointsStatus(endpoints: List<Pair<String, Int>>, proto: RouterProtocol): ProtocolStatus {
    // With no endpoints, this returns a blank host, port 0 and unreachable, and no probes run.
    if (endpoints.isEmpty()) return ProtocolStatus(proto, "", 0, false)
    // Each result keeps its host/port pair, and awaitAll keeps input order, so the earliest listed
    // reachable endpoint wins.
    val probes = endpoints.map { (h, p) ->
        async { (h to p) to probePort(h, p, 2500) }
    }
    val results = probes.awaitAll()
    // First reachable endpoint wins; otherwise the first configured one is shown as unreachable.
    val reachable = results.firstOrNull { it.second }?.first
    val shown = reachable ?: endpoints.first()
    return ProtocolStatus(proto, shown.first, shown.second, reachable != null)
}
