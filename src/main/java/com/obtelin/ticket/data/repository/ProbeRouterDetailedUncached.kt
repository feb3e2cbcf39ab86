/*
 * Probes the local and remote endpoint groups concurrently and returns their Boolean/Int results
 * as a (local, remote) pair.
 */
package com.obtelin.ticket.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.probeRouterDetailedUncached(localEps: List<Pair<String, Int>>, remoteEps: List<Pair<String, Int>>): Pair<Pair<Boolean, Int>, Pair<Boolean, Int>> {
    // Local and remote endpoints are probed in parallel; remote gets a longer timeout.
    val localDef = async { probeRouterDetailedUncachedAnyReachable(localEps, 2500, 2) }
    val remoteDef = async { probeRouterDetailedUncachedAnyReachable(remoteEps, 6000, 2) }

    // Both probes start before either await, so the wait is set by the slower group, not the sum
    // of both.
    return Pair(localDef.await(), remoteDef.await())
}
