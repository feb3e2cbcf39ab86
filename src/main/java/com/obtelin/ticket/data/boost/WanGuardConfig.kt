package com.obtelin.ticket.data.boost

/**
 * Options de surveillance : [recover] = actions automatiques, [rebootAfterMin]
 * = 0 (jamais) ou n minutes avant redémarrage automatique du routeur,
 * [failover] = bascule auto, [primary]/[backup] = voies, [gatewayPings] = sonde de la passerelle.
 */
data class WanGuardConfig(
    val recover: Boolean = true,
    val rebootAfterMin: Int = 0,
    val failover: Boolean = false,
    val primary: String = "",
    val backup: String = "",
    val gatewayPings: Boolean = true,
)
