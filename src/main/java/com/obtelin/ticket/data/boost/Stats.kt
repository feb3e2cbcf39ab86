/*
 * Aggregates outage counters with per-cause pairs.
 */
package com.obtelin.ticket.data.boost

/** Uptime counters. */
data class Stats(
    val count: Int,
    val downSeconds: Long,
    val longest: Long,
    val byCause: Map<WanCause, Pair<Int, Long>>,
) {
    /**
     * Cause whose pair's second value is largest; null if no causes.
     */
    val main: WanCause? get() = byCause.maxByOrNull { it.value.second }?.key
}
