/*
 * Immutable per-client traffic rate identified by key, where mac and host may be null.
 */
package com.obtelin.ticket.data.control

data class ClientRate(
    val key: String,
    val label: String,
    val ip: String,
    val mac: String?,
    val host: String?,
    val downBps: Long,
    val upBps: Long,
    val totalBytes: Long,
    val kind: String,
)
