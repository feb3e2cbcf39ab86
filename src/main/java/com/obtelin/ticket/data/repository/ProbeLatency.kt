/*
 * Forwards a latency probe to RouterRepository's uncached detailed-probe helper, and finds the
 * first reachable endpoint of a list with it.
 */
package com.obtelin.ticket.data.repository

private suspend fun probeLatency(host: String, port: Int, timeoutMs: Int): Int =
    RouterRepository.probeRouterDetailedUncachedProbeLatency(host, port, timeoutMs)

/** The first endpoint of [endpoints] that accepts a TCP connection, with its latency, else (false, -1). */
internal suspend fun probeRouterDetailedUncachedAnyReachable(
    endpoints: List<Pair<String, Int>>,
    timeoutMs: Int,
    attempts: Int,
): Pair<Boolean, Int> {
    repeat(attempts) {
        for ((host, port) in endpoints) {
            val ms = probeLatency(host, port, timeoutMs)
            if (ms >= 0) return true to ms
        }
    }
    return false to -1
}
