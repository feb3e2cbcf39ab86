/*
 * Builds one snapshot of a router's VPN setup through RouterOps: the OS version, the WireGuard
 * server and its peers, the L2TP server, and its PPP users with their live sessions. Entries are
 * linked to this service by the WG_IFACE interface, the PPP_PROFILE profile or the TAG comment
 * prefix. Every read goes through rows, and absent fields become empty strings, zero or false.
 */
package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {

    companion object {
        /** Awalan komentar untuk entri VPN yang dikelola di router. */
        const val TAG = "jpc-vpn:"
        const val WG_IFACE = "jpc-vpn"
        const val PPP_PROFILE = "jpc-vpn"
        const val POOL = "jpc-vpn-pool"

        /** Kandidat subnet (tiga oktet pertama) untuk WireGuard dan L2TP. */
        private val WG_NETS = listOf("10.77.0", "10.79.0", "10.81.0", "172.30.77")
        private val L2TP_NETS = listOf("10.78.0", "10.80.0", "10.82.0", "172.30.78")
    }

    /** Baca semua status VPN dalam satu panggilan. */
    suspend fun status(): Status {
        val version = rows(ops, "/system/resource").firstOrNull()?.get("version").orEmpty()
        // Only a rosVersion result whose first part is at least 7 enables the WireGuard read;
        // below that, wg is null and peers stay empty.
        val v7 = rosVersion(version).first >= 7

        val endpoint = endpoint(false)
        val wg: WgServer? = if (v7) wgServer(endpoint) else null
        val peers: List<WgPeer> = wg?.let { srv ->
            rows(ops, "/interface/wireguard/peers")
                .filter { it["interface"] == WG_IFACE }
                .map { p ->
                    val comment = p["comment"].orEmpty().removePrefix(TAG)
                    WgPeer(
                        id = p[".id"].orEmpty(),
                        name = comment.ifBlank { p["name"].orEmpty() },
                        allowedAddress = p["allowed-address"].orEmpty().substringBefore(','),
                        publicKey = p["public-key"].orEmpty(),
                        lastHandshake = p["last-handshake"].orEmpty(),
                        rx = p["rx"]?.toLongOrNull() ?: 0L,
                        tx = p["tx"]?.toLongOrNull() ?: 0L,
                        disabled = p["disabled"] == "true",
                        endpoint = listOfNotNull(
                            p["current-endpoint-address"]?.takeIf { it.isNotBlank() },
                            p["current-endpoint-port"]?.takeIf { it.isNotBlank() },
                        ).joinToString(":"),
                    )
                }
        }.orEmpty()

        // Only the first L2TP server row is read, and no row gives a null server. IPsec counts as
        // used for "yes" or "required".
        val srv = rows(ops, "/interface/l2tp-server/server").firstOrNull()
        val server: L2tpServer? = srv?.let { s ->
            L2tpServer(
                enabled = s["enabled"] == "true",
                useIpsec = s["use-ipsec"].orEmpty().let { it == "yes" || it == "required" },
                ipsecSecret = s["ipsec-secret"].orEmpty(),
                endpoint = endpoint,
            )
        }
        // A user is online when an active L2TP session has the same name, and the first match
        // wins; otherwise the address and uptime stay empty.
        val sessions = rows(ops, "/ppp/active").filter { it["service"] == "l2tp" }
        val users: List<L2tpUser> = rows(ops, "/ppp/secret")
            .filter { it["profile"] == PPP_PROFILE }
            .map { s ->
                val active = sessions.firstOrNull { it["name"] == s["name"] }
                L2tpUser(
                    id = s[".id"].orEmpty(),
                    name = s["name"].orEmpty(),
                    password = s["password"].orEmpty(),
                    disabled = s["disabled"] == "true",
                    online = active != null,
                    remoteAddress = active?.get("address").orEmpty(),
                    uptime = active?.get("uptime").orEmpty(),
                )
            }

        // Server L2TP hanya dilaporkan bila aktif atau masih punya pengguna.
        val l2tpActive = server?.takeIf { it.enabled || users.isNotEmpty() }

        // Users are returned even when l2tp is null.
        return Status(
            version = version,
            v7 = v7,
            wg = wg,
            peers = peers,
            l2tp = l2tpActive,
            users = users,
            endpoint = endpoint,
            lanNets = lanNets(),
        )
    }

}
