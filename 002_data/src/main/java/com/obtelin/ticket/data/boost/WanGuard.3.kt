/*
 * Builds a list of router uplinks from RouterOps table reads, trying DHCP clients first, then
 * PPPoE clients, and default static routes only when neither yields an entry. The interface map,
 * PoE port set and active-gateway list are read once up front and shared by every uplink built.
 * Ethernet uplinks then get a one-shot monitor query for rate and duplex before the list is
 * sorted.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides

// Gathers the uplink list from the router's interface, PoE, route, DHCP client
// and PPPoE tables, then reads Ethernet link rate and sorts the result.
// Members used here but declared elsewhere in the class:
//   private fun uplinksEther(ifs: Map<String, Map<String, String>>, p: String): Boolean
//   private fun uplinksI(ifs: Map<String, Map<String, String>>, p: String, f: (Map<String, String>) -> Uplink): Uplink
//   private fun dhcpUplink(c: String, gw: String, r: Map<String, String>, poe: Set<String>, activeGw: List<String>, ifs: Map<String, Map<String, String>>, row: Map<String, String>): Uplink
class WanGuard(private val ops: RouterOps) {

    suspend fun uplinks(): List<Uplink> {
        // Interfaces are keyed by name; a row without a name lands under "", and with duplicate
        // names the later row wins.
        val ifs = rows(ops, "/interface").associateBy { it["name"] ?: "" }
        // PoE table may be missing on this router; treat a failure as "no PoE ports"
        val poe = runCatching { rows(ops, "/interface/ethernet/poe") }.getOrDefault(emptyList())
            .filter { (it["poe-out"] ?: "auto-on") != "off" }
            .mapNotNull { it["name"] }.toSet()
        val routes = rows(ops, "/ip/route").filter { it["dst-address"] == "0.0.0.0/0" }
        // Both gateway and immediate-gw of each active default route go in, with "" where a field
        // is missing.
        val activeGw = routes.filter { it["active"] == "true" }
            .flatMap { listOf(it["gateway"] ?: "", it["immediate-gw"] ?: "") }
        val out = mutableListOf<Uplink>()
        // DHCP clients
        for (r in rows(ops, "/ip/dhcp-client").filter { it["disabled"] != "true" && it["add-default-route"] != "no" }) {
            val c = r["interface"] ?: ""; val gw = r["gateway"] ?: ""
            // The entry is built by dhcpUplink, which gets the client row, its gateway and the
            // shared lookups through the uplinksI callback.
            out.add(uplinksI(ifs, c) { row -> dhcpUplink(c, gw, r, poe, activeGw, ifs, row) })
        }
        // PPPoE clients
        for (r in rows(ops, "/interface/pppoe-client").filter { it["disabled"] != "true" && it["add-default-route"] != "no" }) {
            val n = r["name"] ?: ""; val p = r["interface"] ?: ""
            out.add(Uplink("pppoe", n, p, n,
                if (r["running"] == "true") "connecté" else "déconnecté", r["running"] == "true",
                uplinksEther(ifs, p), p in poe,
                r["default-route-distance"]?.toIntOrNull() ?: 1,
                activeGw.any { it.contains(n) },
                ifs[p]?.get("link-downs")?.toLongOrNull() ?: 0L))
        }
        // Static routes, only when nothing else was found (dynamic routes excluded)
        if (out.isEmpty()) for (r in routes.filter { it["dynamic"] != "true" }) {
            val gw = r["gateway"] ?: ""; val imm = r["immediate-gw"] ?: ""
            val port = imm.substringAfter('%', "").ifBlank { sides(ops).wan.firstOrNull() ?: "" }
            out.add(Uplink("static", gw, port, gw,
                if (r["active"] == "true") "active" else "inactive",
                ifs[port]?.get("running") == "true", uplinksEther(ifs, port), port in poe,
                r["distance"]?.toIntOrNull() ?: 1, r["active"] == "true",
                ifs[port]?.get("link-downs")?.toLongOrNull() ?: 0L))
        }
        // Read link rate and duplex for Ethernet uplinks; keep the uplink unchanged on failure.
        val withSpeed = out.map { u ->
            if (!u.ether || u.port.isBlank()) return@map u
            // Any failure, including the error rethrown by getOrThrow, leaves the uplink
            // unchanged; an empty reply gives rate "" and fullDuplex null.
            runCatching {
                val m = ops.call("/interface/ethernet/monitor", mapOf("numbers" to u.port, "once" to ""))
                    .getOrThrow().firstOrNull() ?: emptyMap()
                u.copy(rate = m["rate"] ?: "", fullDuplex = m["full-duplex"]?.let { it == "true" })
            }.getOrDefault(u)
        }
        // False sorts before true, so a "1Gbps" uplink comes ahead of a "100Mbps" one, and within
        // each group Ethernet uplinks come first.
        return withSpeed.sortedWith(compareBy({ it.rate.startsWith("100") }, { !it.ether }))
    }
}
