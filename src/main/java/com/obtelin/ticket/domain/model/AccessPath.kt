package com.obtelin.ticket.domain.model

/**
 * Ruta de acceso: automática, LAN o VPN.
 */
enum class AccessPath { AUTO, LAN, VPN }
