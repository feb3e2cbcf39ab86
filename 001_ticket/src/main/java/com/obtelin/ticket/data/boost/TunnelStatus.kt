package com.obtelin.ticket.data.boost

/** Photo du tunnel. */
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
) {
    // Actif si le dernier handshake date de moins de 180 s.
    val up: Boolean get() = handshakeSec != null && handshakeSec < 180
}
