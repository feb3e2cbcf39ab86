/*
 * Counts and reply times from one ping run, with loss and latency derived on each read.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class PingStats(
    val target: String,
    val sent: Int,
    val received: Int,
    val timesMs: List<Int> = emptyList(),
) {
    /**
     * Truncated integer percent: 3 sent and 2 received gives 33; zero sent gives 0.
     */
    val lossPercent: Int
        get() = if (sent <= 0) 0 else ((sent - received) * 100) / sent
    val minMs: Int? get() = timesMs.minOrNull()
    val avgMs: Int? get() = if (timesMs.isNotEmpty()) timesMs.sum() / timesMs.size else null
    val maxMs: Int? get() = timesMs.maxOrNull()
}
