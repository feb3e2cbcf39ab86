/*
 * Polls the router to build traffic snapshots. WAN throughput is read directly from interface
 * monitoring. Per-client rates come from the cumulative byte counters of hotspot sessions and
 * non-dynamic "jpc-vip-" simple queues. sample() must be called repeatedly: each call keeps the
 * counters it read in last, so a rate is the delta against the previous call and is 0 the first
 * time a key appears. human() formats bit rates for display.
 */
package com.obtelin.ticket.data.control

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides

/**
 * Collecteur de débit. Les compteurs MikroTik sont des octets CUMULÉS :
 * on fait donc des échantillons successifs dans le temps et on déduit le
 * débit (bits/s) du delta.
 *
 * On suit le WAN global + 2 sources par client : ses sessions Hotspot
 * + ses files client-dédié.
 */
class TrafficMonitor(
    private val ops: RouterOps,
    private val clock: () -> Long,
) {
    /**
     * Cached once found; if sides() reports no WAN it stays null and is looked up again on every
     * call.
     */
    private var wanIface: String? = null
    // clé client -> (octetsIn, octetsOut, timestampMs) au dernier échantillon
    private var last = mapOf<String, Triple<Long, Long, Long>>()

    suspend fun wan(): String? {
        if (wanIface != null) return wanIface
        wanIface = ops.sides().wan.firstOrNull()
        return wanIface
    }

    suspend fun rate(iface: String): Pair<Long, Long> {
        // A failed call or a missing field yields 0 for that direction.
        val res = ops.call("/interface/monitor-traffic", mapOf("interface" to iface, "once" to ""))
        val r = res.getOrNull()?.firstOrNull().orEmpty()
        val rx = r["rx-bits-per-second"]?.toLongOrNull() ?: 0   // download
        val tx = r["tx-bits-per-second"]?.toLongOrNull() ?: 0   // upload
        return rx to tx
    }

    suspend fun sample(): TrafficSample {
        val now = clock()
        val w = wan()
        // A throwing rate() is swallowed so the sample still completes with WAN at 0/0, as it does
        // when no WAN interface is known.
        val (down, up) = w?.let { runCatching { rate(it) }.getOrNull() } ?: (0L to 0L)
        val actives = ops.rows("/ip/hotspot/active")
        val leases = ops.rows("/ip/dhcp-server/lease")
        val queues = ops.rows("/queue/simple")
            .filter { it["dynamic"] != "true" && (it["name"] ?: "").startsWith("jpc-vip-") }
        val cpu = ops.rows("/system/resource").firstOrNull()?.get("cpu-load")?.toIntOrNull()

        // Table courante (cumulés) + débits dérivés du delta vs échantillon précédent.
        val cur = mutableMapOf<String, Triple<Long, Long, Long>>()
        // Example: 1,000,000 more outgoing bytes over 2000 ms give 1,000,000*8*1000/2000 =
        // 4,000,000 b/s down. dt is floored at 1 ms to avoid division by zero, and a negative
        // delta, as after a counter reset, counts as 0.
        fun rates(key: String, inB: Long, outB: Long): Pair<Long, Long> {
            cur[key] = Triple(inB, outB, now)
            val p = last[key] ?: return 0L to 0L
            val dt = (now - p.third).coerceAtLeast(1)
            val dIn = (inB - p.first).coerceAtLeast(0)
            val dOut = (outB - p.second).coerceAtLeast(0)
            // dt en ms → bits/s = octets*8*1000/dt ; renvoie (descendant = sortant, montant = entrant)
            return (dOut * 8 * 1000 / dt) to (dIn * 8 * 1000 / dt)
        }

        val clients = mutableListOf<ClientRate>()
        for (a in actives) {
            val ip = a["address"].orEmpty()
            val user = a["user"].orEmpty()
            val ciIn = a["bytes-in"]?.toLongOrNull() ?: 0
            val ciOut = a["bytes-out"]?.toLongOrNull() ?: 0
            // clé = utilisateur + MAC
            val key = "hs:$user:${a["mac-address"].orEmpty()}"
            val (dDown, dUp) = rates(key, ciIn, ciOut)
            val host = leases.firstOrNull { it["address"] == ip }?.get("host-name")
            clients += ClientRate(key, user, ip, a["mac-address"], host, dDown, dUp, ciIn + ciOut, "ticket")
        }
        for (q in queues) {
            // Queue bytes come as "in/out"; a missing half counts as 0.
            val parts = (q["bytes"] ?: "").split('/')
            val qIn = parts.getOrNull(0)?.toLongOrNull() ?: 0
            val qOut = parts.getOrNull(1)?.toLongOrNull() ?: 0
            val key = "q:${q["name"]}"
            val (dDown, dUp) = rates(key, qIn, qOut)
            val ip = (q["target"] ?: "").substringBefore('/')
            val host = leases.firstOrNull { it["address"] == ip }?.get("host-name")
            clients += ClientRate(key, (q["name"] ?: "").removePrefix("jpc-vip-"), ip, null, host, dDown, dUp, qIn + qOut, "client dédié")
        }
        // Keys absent from this round are dropped, so a returning client restarts at 0.
        last = cur
        return TrafficSample(atMs = now, wan = w, wanDownBps = down, wanUpBps = up,
            clients = clients.sortedByDescending { it.downBps + it.upBps },
            activeCount = actives.size, cpu = cpu)
    }

    companion object {
        fun human(bps: Long): String = when {
            // Integer division keeps one truncated decimal: 1,250,000,000 → 12 / 10.0 → "1.2
            // Gb/s".
            bps >= 1_000_000_000 -> "${bps / 100_000_000 / 10.0} Gb/s"
            bps >= 1_000_000 -> "${bps / 100_000 / 10.0} Mb/s"
            bps >= 1_000 -> "${bps / 1_000} kb/s"
            else -> "$bps b/s"
        }
    }
}
