package com.obtelin.ticket.data.repository

/**
 * Capacidades de un equipo VPN.
 */
data class VpnDeviceCapabilities(
    val automaticFailover: Boolean = true,
)
