/*
 * Holds one timestamped reading of named counters, plus uptime in seconds.
 */
package com.obtelin.ticket.data.conso

import kotlinx.datetime.LocalDateTime

/**
 * Counter values are keyed by name, as in ConsoHistory's per-day maps.
 */
data class ConsoSample(
    val at: LocalDateTime,
    val uptimeSec: Long,
    val counters: Map<String, Long>,
)
