/*
 * Summarizes one probe path, deriving loss and jitter from its counts and latency bounds.
 */
package com.obtelin.ticket.data.boost

/** Per-path probe result with derived metrics. */
data class PathQuality(
    val target: String,
    val sent: Int,
    val received: Int,
    val avgMs: Long?,
    val minMs: Long?,
    val maxMs: Long?,
) {
    /**
     * Zero sent means 100; 1 lost of 3 truncates to 33.
     */
    val lossPct: Int get() = if (sent == 0) 100 else (sent - received) * 100 / sent
    val jitter: Long? get() = if (minMs != null && maxMs != null) maxMs - minMs else null
}
