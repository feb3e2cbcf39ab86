/*
 * Reads the router's hotspot, profile, bridge, address, wireless and DHCP-server tables, hands
 * them to reviewHotspot, then writes back the fixes it returns. A separate ping check reports
 * whether the router resolves a host name, returning null when unsure.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.concurrent.CancellationException

object RouterAutoSetup {

    /**
     * Lee el estado del hotspot, lo evalúa y —si [apply]— corrige en el router lo que esté mal.
     * Devuelve una [HotspotReview] con lo encontrado y lo que se arregló.
     */
    suspend fun repairHotspot(
        client: MikrotikClient,
        lan: String?,
        gatewayIp: String?,
        apply: Boolean = true,
    ): HotspotReview {
        // Every table is read before any fix is written, so the review judges the router as it
        // stood before repair.
        val hotspot   = fetchTable(client, "/ip/hotspot")
        val profiles  = fetchTable(client, "/ip/hotspot/profile")
        val bridges   = fetchTable(client, "/interface/bridge")
        val bPorts    = fetchTable(client, "/interface/bridge/port")
        val addrs     = fetchTable(client, "/ip/address")
        val wireless1 = fetchTable(client, "/interface/wireless")
        val wireless2 = fetchTable(client, "/interface/wifi")
        val servers   = fetchTable(client, "/ip/dhcp-server")
        // Both wireless listings are concatenated, so reviewHotspot receives interfaces from
        // either path together.
        val ifaces    = wireless1 + wireless2

        val review = reviewHotspot(lan, gatewayIp, hotspot, profiles, bridges, bPorts, addrs, ifaces, servers)
        if (!apply) return review
        // Fixes run in review order: a null id adds a row, otherwise that row is set. getOrThrow
        // stops at the first failure, leaving earlier fixes applied.
        for (f in review.fixes) {
            if (f.id == null) client.addRow(f.path, f.params).getOrThrow()
            else client.setRow(f.path, f.id, f.params).getOrThrow()
        }
        return review
    }

    /**
     * Confirma si el router resuelve nombres (vía su DNS) haciendo un ping al [host].
     * Devuelve null cuando no se puede saber.
     */
    suspend fun dnsResolves(client: MikrotikClient, host: String = "cloudflare.com"): Boolean? {
        val res = client.ping(host, 2)
        // Cancellation is rethrown so it never becomes false or null.
        res.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return res.fold(
            onSuccess = { if (it > 0) true else null },
            onFailure = { e ->
                val msg = e.message.orEmpty().lowercase()
                if (msg.contains("resolv") || msg.contains("dns") || msg.contains("could not")) false else null
            },
        )
    }

}
