/*
 * Collects one device's data in mutable fields, then build turns it into a NetDevice.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.NetDevice

/** Acumulador mutable de los datos de un dispositivo (interno). */
internal class DeviceAcc {
    var ip = ""
    var mac = ""
    var identity = ""
    var host = ""
    var platform = ""
    var board = ""
    var version = ""
    /**
     * A set that keeps insertion order, so each interface appears once, in first-seen order.
     */
    val via = LinkedHashSet<String>()
    var iface = ""
    var isMikrotik = false

    /**
     * The hostname uses identity and falls back to host only when identity is blank.
     */
    fun build() = NetDevice(
        ip = ip,
        mac = mac,
        name = identity.ifBlank { host },
        isMikrotik = isMikrotik,
        board = board,
        platform = platform,
        version = version,
        iface = iface,
        via = via.toList(),
    )
}
