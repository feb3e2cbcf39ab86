/*
 * Brings a router's LAN to a working DHCP setup by checking the address, pool, server and network
 * tables in turn and adding only missing rows. A failed read counts as an empty table, while a
 * failed write throws and stops the later steps. Returns a summary of changes, or null when
 * nothing changed.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

// LAN + DHCP : adresse du pont, pool, serveur DHCP et réseau DHCP. N'ajoute que ce qui manque.
internal suspend fun applyLanAddressing(
    lan: Ref.ObjectRef<String?>,
    gw: String,
    client: MikrotikClient,
    start: String,
    end: String,
    o: RouterAutoSetup.Options,
): String? {
    val bridge = lan.element ?: throw IllegalStateException("pont local absent")
    require(RouterAutoSetup.isValidIp(gw)) { "Adresse de passerelle invalide : $gw" }
    val notes = mutableListOf<String>()

    val addrRows = client.listTable("/ip/address").getOrDefault(emptyList())
    // Only the gateway address itself on the bridge counts as present, whatever its prefix length.
    if (addrRows.none { it["interface"] == bridge && it["address"]?.substringBefore('/') == gw }) {
        client.addRow("/ip/address", mapOf(
            "address" to "$gw/24",
            "interface" to bridge,
            "comment" to "jpc-setup LAN",
        )).getOrThrow()
        notes += "$gw/24 sur $bridge"
    }

    val pools = client.listTable("/ip/pool").getOrDefault(emptyList())
    val existing = pools.firstOrNull { it["name"] == "pool-obtelin" }
    if (existing == null) {
        client.addRow("/ip/pool", mapOf("name" to "pool-obtelin", "ranges" to "$start-$end")).getOrThrow()
        notes += "plage $start → $end"
    } else if (existing["ranges"] != "$start-$end" && (o.poolStart.isNotBlank() || o.poolEnd.isNotBlank())) {
        // getValue throws if the row has no ".id" field.
        val id = existing.getValue(".id")
        client.setRow("/ip/pool", id, mapOf("ranges" to "$start-$end")).getOrThrow()
        notes += "plage ajustée"
    }

    val servers = client.listTable("/ip/dhcp-server").getOrDefault(emptyList())
    // The new server names pool-obtelin, which the pool step above has already ensured exists.
    if (servers.none { it["interface"] == bridge }) {
        client.addRow("/ip/dhcp-server", mapOf(
            "name" to "dhcp-obtelin",
            "interface" to bridge,
            "address-pool" to "pool-obtelin",
            "lease-time" to "1h",
            "disabled" to "no",
        )).getOrThrow()
        notes += "serveur DHCP"
    }

    val net = RouterAutoSetup.cidr24(gw)
    val nets = client.listTable("/ip/dhcp-server/network").getOrDefault(emptyList())
    if (nets.none { it["address"] == net }) {
        client.addRow("/ip/dhcp-server/network", mapOf(
            "address" to net, "gateway" to gw, "dns-server" to gw,
        )).getOrThrow()
        notes += "réseau $net"
    }

    // With no notes, joinToString gives an empty string, which ifBlank turns into null.
    return notes.joinToString(" · ").ifBlank { null }
}
