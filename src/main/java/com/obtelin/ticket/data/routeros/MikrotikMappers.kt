/*
 * Turns raw RouterOS reply rows, each a map of string fields, into domain results: ping statistics
 * and a merged device list. For devices, neighbor, ARP and DHCP rows are folded in that order into
 * one accumulator per MAC, or per IP when no MAC is known. ARP and DHCP rows only fill an IP,
 * interface or host name that is still blank, so neighbor data wins. The accumulators are then
 * built and sorted.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.PingStats

/** Parse RouterOS ping rows (each reply adds a "time" entry) into [PingStats]. */
fun parsePingRows(target: String, requested: Int, rows: List<Map<String, String>>): PingStats {
    // Only the leading digits of each time are kept, so "12ms" gives 12; a time given only in
    // microseconds is turned into whole milliseconds. Rows with no time, or a time not starting
    // with a digit, add nothing.
    val times = rows.mapNotNull { row ->
        val t = row["time"]?.trim() ?: ""
        val digits = t.takeWhile { it.isDigit() }
        digits.toIntOrNull()?.let { if (t.startsWith("us", digits.length)) it / 1000 else it }
    }
    // Fall back to the highest "received" counter when no row carries a time.
    val received = rows.count { !it["time"].isNullOrBlank() }
        .takeIf { it > 0 }
        ?: rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull()
        ?: 0
    return PingStats(target = target, sent = requested, received = received, timesMs = times)
}

/**
 * Merge neighbor + arp + dhcp rows (keyed primarily by MAC) into a unified
 * device list.
 */
fun mergeNetDevices(
    neighbors: List<Map<String, String>>,
    arps: List<Map<String, String>>,
    leases: List<Map<String, String>>,
): List<NetDevice> {
    // key: MAC if known, else IP
    fun keyFor(mac: String, ip: String) = if (mac.isNotBlank()) "mac:$mac" else "ip:$ip"

    // Insertion order is kept so that devices with equal sort keys stay in discovery order after
    // the stable sort below.
    val devices = linkedMapOf<String, DeviceAcc>()
    fun ensure(key: String) = devices.getOrPut(key) { DeviceAcc() }

    for (n in neighbors) {
        // MACs are uppercased so the same address from different tables maps to one key.
        val mac = (n["mac-address"] ?: "").uppercase()
        val ip = (n["address4"] ?: n["address"] ?: "").trim()
        if (mac.isBlank() && ip.isBlank()) continue
        val acc = ensure(keyFor(mac, ip))
        if (mac.isNotBlank()) acc.mac = mac
        if (ip.isNotBlank()) acc.ip = ip
        n["platform"]?.takeIf { it.isNotBlank() }?.let { acc.platform = it }
        (n["board"] ?: n["board-name"])?.takeIf { it.isNotBlank() }?.let { acc.board = it }
        n["identity"]?.takeIf { it.isNotBlank() }?.let { acc.identity = it }
        n["version"]?.takeIf { it.isNotBlank() }?.let { acc.version = it }
        n["interface"]?.takeIf { it.isNotBlank() }?.let { acc.iface = it }
        val plat = n["platform"] ?: ""
        // A device counts as MikroTik when its platform mentions it or it reports any software-id.
        if (plat.contains("mikrotik", ignoreCase = true) ||
            !n["software-id"].isNullOrBlank()
        ) acc.isMikrotik = true
        acc.via += "neighbor"
    }

    for (a in arps) {
        if (a["invalid"] == "true" || a["disabled"] == "true") continue
        val mac = (a["mac-address"] ?: "").uppercase()
        val ip = (a["address"] ?: "").trim()
        if (mac.isBlank() && ip.isBlank()) continue
        // An existing MAC entry is used first. Otherwise an IP-only entry for the same address,
        // such as a neighbor seen without a MAC, is reused instead of creating a duplicate.
        val key = if (mac.isNotBlank() && devices.containsKey(keyFor(mac, ip)))
            keyFor(mac, ip) else keyFor(mac, ip).let {
                if (mac.isNotBlank() && !devices.containsKey(it) &&
                    devices.containsKey("ip:$ip")
                ) "ip:$ip" else it
            }
        val acc = ensure(key)
        if (mac.isNotBlank()) acc.mac = mac
        // The IP is filled only if still blank, so a neighbor's address is kept.
        if (ip.isNotBlank() && acc.ip.isBlank()) acc.ip = ip
        if (acc.iface.isBlank()) a["interface"]?.takeIf { it.isNotBlank() }?.let { acc.iface = it }
        acc.via += "arp"
    }

    for (l in leases) {
        val mac = (l["mac-address"] ?: "").uppercase()
        val ip = (l["active-address"] ?: l["address"] ?: "").trim()
        if (mac.isBlank() && ip.isBlank()) continue
        // Uses the same key rule as ARP, so a lease joins an IP-only entry rather than splitting
        // the device.
        val key = if (mac.isBlank()) keyFor(mac, ip) else
            if (!devices.containsKey(keyFor(mac, ip)) && devices.containsKey("ip:$ip"))
                "ip:$ip" else keyFor(mac, ip)
        val acc = ensure(key)
        if (mac.isNotBlank()) acc.mac = mac
        if (ip.isNotBlank() && acc.ip.isBlank()) acc.ip = ip
        if (acc.host.isBlank()) l["host-name"]?.takeIf { it.isNotBlank() }?.let { acc.host = it }
        acc.via += "dhcp"
    }

    return devices.values
        .filter { it.ip.isNotBlank() || it.mac.isNotBlank() }
        .map { it.build() }
        .sortedWith(compareBy({ it.type.ordinal }, { it.ip.substringAfterLast('.').toIntOrNull() ?: 0 }))
}
