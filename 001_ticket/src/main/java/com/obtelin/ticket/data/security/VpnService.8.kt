/*
 * Removes every router entry tied to jpc-vpn through RouterOps, one menu at a time, by listing
 * rows, matching them on a field and deleting each match by its id. The steps run in sequence and
 * share no state.
 */
package com.obtelin.ticket.data.security

// Deletes the jpc-vpn entries from the router (peers, addresses, interfaces, secrets,
// profiles, pools and firewall rules) and disables the L2TP server if it used the jpc-vpn profile.
class VpnService(private val ops: RouterOps) {

    /**
     * Entries that point at jpc-vpn go before the entries they point at: peers and addresses
     * before the interface, and secrets and the L2TP default before the profile. A row whose id is
     * missing or not a String is skipped silently.
     */
    suspend fun removeAll(): String {
        // WireGuard peers
        ops.rows("/interface/wireguard/peers")
            .filter { it["interface"] == "jpc-vpn" }
            .forEach { row ->
                (row[".id"] as? String)?.let { ops.remove("/interface/wireguard/peers", it) }
            }
        // WireGuard addresses
        ops.rows("/ip/address")
            .filter { it["interface"] == "jpc-vpn" }
            .forEach { row ->
                (row[".id"] as? String)?.let { ops.remove("/ip/address", it) }
            }
        // WireGuard interface
        ops.rows("/interface/wireguard")
            .filter { it["name"] == "jpc-vpn" }
            .forEach { row ->
                (row[".id"] as? String)?.let { ops.remove("/interface/wireguard", it) }
            }
        // PPP secrets
        ops.rows("/ppp/secret")
            .filter { it["profile"] == "jpc-vpn" }
            .forEach { row ->
                (row[".id"] as? String)?.let { ops.remove("/ppp/secret", it) }
            }
        // L2TP server
        val l2tpRow = ops.rows("/interface/l2tp-server/server").firstOrNull()
        // Only the first server row is checked. If there is no row, the safe call gives null and
        // the step is skipped.
        if (l2tpRow?.get("default-profile") == "jpc-vpn") {
            ops.run(
                "/interface/l2tp-server/server/set",
                mapOf(
                    "enabled" to "no",
                    "default-profile" to "default-encryption"
                )
            )
        }
        // PPP profile
        ops.rows("/ppp/profile")
            .filter { it["name"] == "jpc-vpn" }
            .forEach { row ->
                (row[".id"] as? String)?.let { ops.remove("/ppp/profile", it) }
            }
        // IP pool
        ops.rows("/ip/pool")
            .filter { it["name"] == "jpc-vpn-pool" }
            .forEach { row ->
                (row[".id"] as? String)?.let { ops.remove("/ip/pool", it) }
            }
        // Firewall rules with comment starting with "jpc-vpn:"
        val fwPaths = listOf("/ip/firewall/filter", "/ip/firewall/nat")
        fwPaths.forEach { path ->
            ops.rows(path)
                .filter { row ->
                    val comment = row["comment"] as? String ?: ""
                    // A comment that is absent counts as an empty string and never matches. The
                    // colon is part of the prefix, so "jpc-vpn:nat" is removed but a bare
                    // "jpc-vpn" is kept.
                    comment.startsWith("jpc-vpn:")
                }
                .forEach { row ->
                    (row[".id"] as? String)?.let { ops.remove(path, it) }
                }
        }
        // The same message is returned whether or not anything was removed. If an ops call throws,
        // the removals already made stay in place.
        return "VPN entreprise retiré"
    }
}
