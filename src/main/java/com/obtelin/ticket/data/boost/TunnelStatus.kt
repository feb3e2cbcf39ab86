/*
 * Snapshots tunnel install, traffic, routing and scope state, deriving liveness from handshakeSec.
 */
package com.obtelin.ticket.data.boost

/** Tunnel status snapshot. */
data class TunnelStatus(
    val installed: Boolean,
    val endpoint: String,
    val handshakeSec: Long?,
    val rx: Long,
    val tx: Long,
    val routeOn: Boolean,
    val what: TunnelWhat?,
    val categories: Set<String>,
    val scopes: List<String>,
    val fallback: Boolean,
    val viaHub: Boolean = false,
) {
    /**
     * Null handshakeSec or 180 and above means down.
     */
    val up: Boolean get() = handshakeSec != null && handshakeSec < 180
}
