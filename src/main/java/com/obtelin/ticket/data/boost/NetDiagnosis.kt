package com.obtelin.ticket.data.boost

/** Le diagnostic réseau rangé pour l'écran. */
data class NetDiagnosis(
    val isp: Isp,
    val wanIp: String,
    val gateway: String,
    val wan: List<String>,
    val v7: Boolean,
    val version: String,
    val latencyMs: Long?,
    val checks: List<NetCheck>,
) {
    // Nombre de vérifications en BAD ou WARN.
    val problems: Int get() = checks.count { it.state == CheckState.BAD || it.state == CheckState.WARN }
}
