package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {
    /**
     * Any failure thrown by require, getOrThrow or error ends runCatching, so callers get a failed
     * Result rather than an exception.
     */
    suspend fun setupWireGuard(port: Int = 13231): Result<String> = runCatching {
        val rb = ops.rows("/system/resource").firstOrNull()
        val version = rb?.get("version") ?: ""
        require(rosVersion(version).first >= 7) {
            "WireGuard demande RouterOS 7 (ce routeur : $version) : utilisez L2TP/IPsec ou mettez RouterOS à jour"
        }
        val ifaces = ops.rows("/interface/wireguard")
        // Creation is skipped when jpc-vpn already exists, so a repeated call adds no duplicate
        // and keeps that interface's current listen port.
        if (ifaces.none { it["name"] == "jpc-vpn" }) {
            // First listen port from the requested one upward that no existing WireGuard interface uses
            val used = ifaces.mapNotNull { it["listen-port"]?.toIntOrNull() }.toSet()
            // Example: requested 13231 with 13231 and 13232 already used yields 13233.
            val p = generateSequence(port) { it + 1 }.first { it !in used }
            ops.add("/interface/wireguard", mapOf("name" to "jpc-vpn", "listen-port" to p.toString(), "comment" to "ObteLin VPN entreprise")).getOrThrow()
        }
        val net = freeNet(wg = true)
        val addrs = ops.rows("/ip/address")
        // The server takes host .1 of the /24 from freeNet, added only when jpc-vpn has no address
        // yet.
        if (addrs.none { it["interface"] == "jpc-vpn" }) ops.add("/ip/address", mapOf("address" to "$net.1/24", "interface" to "jpc-vpn", "comment" to "jpc-vpn:wg")).getOrThrow()
        val ep = endpoint(enable = true)
        val wg = wgServer(ep) ?: error("interface WireGuard non créée")
        // The firewall port comes from wg.port, not p, so an existing interface's port is opened.
        openPort("wg", "udp", "${wg.port}")
        masquerade("wg-nat", toNet(wg.address))
        "serveur WireGuard prêt sur le port UDP ${wg.port} (${wg.address}) · adresse publique : ${wg.endpoint.ifBlank { "à préciser" }}"
    }

}
