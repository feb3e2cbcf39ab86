/*
 * Maps a reachability probe to a connection kind and picks the matching user-facing status
 * message.
 */
package com.obtelin.ticket.domain.model

fun connectionKind(cfg: RouterConfig, reach: RouterReachability?): ConnectionKind = when {
    // Missing or unfinished probe results are never treated as offline.
    reach == null || reach.pending -> ConnectionKind.CHECKING
    // Preferred remote wins only if it answers; both paths up without useRemote gives LAN.
    cfg.useRemote && reach.remote -> ConnectionKind.VPN
    reach.local -> ConnectionKind.LAN
    reach.remote -> ConnectionKind.VPN
    else -> ConnectionKind.OFFLINE
}

fun connectionRecoveryMessage(kind: ConnectionKind): String = when (kind) {
    ConnectionKind.LAN -> "Connexion locale rétablie — vous pouvez continuer sur le Wi-Fi du MikroTik."
    ConnectionKind.VPN -> "Accès distant confirmé — vous pouvez continuer via votre connexion Internet."
    ConnectionKind.OFFLINE -> "Le routeur ne répond pas encore. La reconnexion se poursuit automatiquement."
    ConnectionKind.CHECKING -> "Réseau changé : recherche du routeur en local et à distance…"
}
