/*
 * Reads the router's identity, resource, interface, bridge host, wireless registration, DHCP
 * lease, ARP and neighbor tables and passes them to NetworkMapKit.build to assemble the port map;
 * a failed read only leaves that table empty.
 */
@file:JvmName("NetworkMapKt")

package com.obtelin.ticket.data.devices

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.sides

/** Collect every table the map needs from the router. */
suspend fun RouterOps.networkMap(): NetworkMap {
    val identity = fetchList("/system/identity").firstOrNull()?.get("name") ?: ""
    val board = fetchList("/system/resource").firstOrNull()?.get("board-name") ?: ""
    // Both registration tables are merged into one list, so a read that fails on either path
    // contributes no rows.
    val wireless = fetchList("/interface/wireless/registration-table") +
        fetchList("/interface/wifi/registration-table")
    return NetworkMapKit.build(
        identity = identity,
        board = board,
        wan = sides().wan.toSet(),
        interfaces = fetchList("/interface"),
        bridgeHosts = fetchList("/interface/bridge/host"),
        wireless = wireless,
        leases = fetchList("/ip/dhcp-server/lease"),
        arp = fetchList("/ip/arp"),
        neighbors = fetchList("/ip/neighbor"),
    )
}

/** A failed read yields an empty table. */
private suspend fun RouterOps.fetchList(path: String): List<Map<String, String>> =
    list(path).getOrElse { emptyList() }
