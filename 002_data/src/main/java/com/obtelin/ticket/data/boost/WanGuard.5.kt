package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps

class WanGuard(private val ops: RouterOps) {

    // Pings the gateway when it is a plain IPv4 address, pings 1.1.1.1, then combines both results.
    suspend fun quality(u: Uplink?): QualityReport {
        // A hostname or a null uplink leaves gw null, so only the internet ping is judged.
        val gwIp = u?.gateway?.takeIf { Regex("""^\d+\.\d+\.\d+\.\d+$""").matches(it) }
        // A failed call turns into empty rows, which parsePing still receives.
        val gw = gwIp?.let { ip ->
            val rows = ops.call(
                "/ping",
                mapOf("address" to ip, "count" to "25", "interval" to "200ms")
            ).getOrElse { emptyList() }
            parsePing(rows, ip)
        }
        val net = parsePing(
            ops.call(
                "/ping",
                mapOf("address" to "1.1.1.1", "count" to "25", "interval" to "200ms")
            ).getOrElse { emptyList() },
            "1.1.1.1"
        )
        // gateway “mort” mais internet OK = simple ping bloqué (antenne/modem) → on l'ignore
        val gwUsable = gw?.takeIf { !(it.received == 0 && net.received > 0) }
        val (v, who) = verdict(gwUsable, net)
        // si on a écarté un gateway injoignable, on l'explique à l'utilisateur
        val verdict = if (gw != null && gwUsable == null)
            "$v (l'antenne/modem ne répond pas au ping : normal pour certains modèles)" else v
        // gw is kept as measured, even when verdict ignored it.
        return QualityReport(gw, net, verdict, who)
    }

}
