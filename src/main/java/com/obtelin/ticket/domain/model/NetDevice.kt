/*
 * Holds one discovered network host, with a default for every field so partial serialized data
 * still decodes, and derives a device category from its MikroTik flag, board and platform text
 * plus connection strings from its ip.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class NetDevice(
    val ip: String = "",
    val mac: String = "",
    val name: String = "",
    val isMikrotik: Boolean = false,
    val board: String = "",
    val platform: String = "",
    val version: String = "",
    val iface: String = "",
    val via: List<String> = emptyList()
) {
    /**
     * Non-MikroTik hosts are always CLIENT; antenna matches are checked before switch ones, so a
     * board containing both "SXT" and "CRS" yields ANTENNA.
     */
    val type: DeviceType get() {
        if (!isMikrotik) return DeviceType.CLIENT
        val isAntenna = board.contains("SXT", ignoreCase = true) ||
            board.contains("LHG", ignoreCase = true) ||
            board.contains("Disc", ignoreCase = true) ||
            board.contains("SExtant", ignoreCase = true) ||
            board.contains("mANT", ignoreCase = true) ||
            platform.contains("wireless", ignoreCase = true)
        return when {
            isAntenna -> DeviceType.ANTENNA
            board.contains("CRS", ignoreCase = true) || board.contains("CSS", ignoreCase = true) -> DeviceType.SWITCH
            else -> DeviceType.ROUTER
        }
    }

    val webfig: String get() = if (ip.isNotBlank()) "http://$ip" else ""
    val winbox: String get() = if (ip.isNotBlank()) "$ip:8291" else ""
}
