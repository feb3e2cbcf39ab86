/*
 * VpnService drives router configuration through RouterOps, whose rows return string maps and
 * whose add returns a Result. masquerade adds a srcnat masquerade rule tagged by a per-id comment,
 * so repeated calls add nothing. The companion holds pure helpers: WireGuard client config text,
 * handshake-age parsing, a carrier-grade NAT check and random strings. The data classes carry L2TP
 * server, L2TP user and reachability values.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.platform.secureRandomIndex

class VpnService(private val ops: RouterOps) {

    // ---- reusable setup machinery ---------------------------------------

    private suspend fun masquerade(id: String, net: String) {
        val comment = "jpc-vpn:$id"
        val nat = "/ip/firewall/nat"
        // A rule whose comment already matches this id ends the call, which makes setup
        // repeatable; the table is read again below for the anchor.
        if (ops.rows(nat).any { it["comment"] == comment }) return
        // Place the rule before the first static NAT rule, if there is one.
        val anchor = ops.rows(nat).firstOrNull { it["dynamic"] != "true" }?.get(".id")
        // getOrThrow turns a failed add into an exception for the caller.
        ops.add(nat, buildMap {
            put("chain", "srcnat"); put("src-address", net)
            put("action", "masquerade"); put("comment", comment)
            anchor?.let { put("place-before", it) }
        }).getOrThrow()
    }

    companion object {
        /**
         * Values are inserted as given, without checks; trimMargin strips everything through each
         * '|', and the final "|" line leaves a trailing newline.
         */
        fun wgConfig(
            privateKey: String,
            address: String,
            dns: String,
            serverPub: String,
            endpoint: String,
            allowed: String
        ): String = """
            |[Interface]
            |PrivateKey = $privateKey
            |Address = $address
            |DNS = $dns
            |
            |[Peer]
            |PublicKey = $serverPub
            |Endpoint = $endpoint
            |AllowedIPs = $allowed
            |PersistentKeepalive = 25
            |""".trimMargin()

        // Parses either a colon form ("hh:mm:ss", fractions ignored) or a unit
        // form such as "1w2d3h4m5s" into seconds.
        fun handshakeSeconds(v: String): Long? {
            val s = v.trim()
            if (s.isBlank()) return null
            if (s.contains(':')) {
                // Each part is shifted by 60, so "1:02:03" gives ((1*60)+2)*60+3 = 3723 and
                // "02:03" gives 123; a non-numeric part counts as 0.
                return s.split(':')
                    .map { it.substringBefore('.').toLongOrNull() ?: 0L }
                    .fold(0L) { a, x -> a * 60 + x }
            }
            var total = 0L
            // "1w2d" gives 604800+172800 = 777600; unmatched text is ignored, so a non-blank
            // string with no digits returns 0, not null.
            Regex("(\\d+)([wdhms])").findAll(s).forEach { m ->
                val n = m.groupValues[1].toLong()
                total += n * when (m.groupValues[2]) {
                    "w" -> 604800L
                    "d" -> 86400L
                    "h" -> 3600L
                    "m" -> 60L
                    else -> 1L
                }
            }
            return total
        }

        // True for addresses in the carrier-grade NAT range 100.64.0.0/10.
        fun cgnatIp(ip: String): Boolean {
            val p = ip.split('.')
            if (p.size == 4 && p[0] == "100") {
                val second = p[1].toIntOrNull() ?: 0
                if (second in 64 until 128) return true
            }
            return false
        }

        private fun random(n: Int): String {
            val a = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
            // Builds n characters, each drawn independently from the fixed alphabet; n of 0 or
            // less gives an empty string.
            return buildString { repeat(n) { append(a[secureRandomIndex(a.length)]) } }
        }
    }

    data class L2tpServer(
        val enabled: Boolean,
        val ipsec: Boolean,
        val secret: String,
        val endpoint: String
    )

    data class L2tpUser(
        val id: String,
        val name: String,
        val password: String,
        val disabled: Boolean,
        val online: Boolean,
        val address: String,
        val uptime: String
    )

    data class Reach(
        val wanIp: String,
        val publicIp: String,
        val behindNat: Boolean,
        val cgnat: Boolean
    )
}
