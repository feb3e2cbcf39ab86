/*
 * Forwards a latency probe to RouterRepository's uncached detailed-probe helper.
 */
package com.obtelin.ticket.data.repository

private suspend fun probeLatency(host: String, port: Int, timeoutMs: Int): Int =
    RouterRepository.probeRouterDetailedUncachedProbeLatency(host, port, timeoutMs)
