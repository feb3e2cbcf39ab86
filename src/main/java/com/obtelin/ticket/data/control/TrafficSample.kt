package com.obtelin.ticket.data.control

/**
 * A timestamped bandwidth sample: total WAN traffic ([wanDownBps]/[wanUpBps]) on [wan],
 * the per-client rates in [clients], the number of active clients, and the CPU load if known.
 */
data class TrafficSample(
    val atMs: Long,
    val wan: String?,
    val wanDownBps: Long,
    val wanUpBps: Long,
    val clients: List<ClientRate>,
    val activeCount: Int,
    val cpu: Int?,
)
