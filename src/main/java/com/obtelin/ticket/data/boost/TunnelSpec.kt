package com.obtelin.ticket.data.boost

/**
 * Ce qu'on demande d'installer : le tunnel (une conf WireGuard)
 * + quels sites reroutent + la bascule auto si le tunnel lâche.
 */
data class TunnelSpec(
    val conf: WgConf,
    val what: TunnelWhat = TunnelWhat.SITES,
    val categories: Set<String> = setOf("tiktok"),
    val scopes: List<String> = emptyList(),
    val fallback: Boolean = true,
)
