/*
 * Immutable snapshot of WAN guard state, router health readings and logs.
 */
package com.obtelin.ticket.data.boost

/**
 * Config, cpu, memFreePct and clockDay are nullable, while temperature and voltage stay plain
 * strings.
 */
data class WanGuardStatus(
    val installed: Boolean,
    val config: WanGuardConfig?,
    val uplinks: List<Uplink>,
    val events: List<WanEvent>,
    val live: WanLive,
    val uptime: String,
    val cpu: Int?,
    val memFreePct: Int?,
    val temperature: String,
    val voltage: String,
    val clockDay: Int?,
    val logs: List<String>,
)
