/*
 * Reads router rows through RouterOps to describe how a VPN server is reached: the WAN and cloud
 * public addresses, and the jpc-vpn WireGuard interface.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.domain.model.isPrivateOrCgnat

class VpnService(private val ops: RouterOps) {

    data class Reach(val wanIp: String, val publicIp: String, val isCgnat: Boolean, val isPrivate: Boolean)
    data class WgServer(val iface: String, val port: Int, val localAddr: String, val publicKey: String, val endpoint: String, val disabled: Boolean)
    data class Scaffold(val reach: Reach, val wgServer: WgServer?, val peers: List<Map<String, String>>, val splitTunnelOk: Boolean, val splitTunnelDetail: String)

    // WAN इंटरफ़ेस का IP (बिना प्रीफ़िक्स), /ip/cloud का पब्लिक IP और निजी/CGNAT स्थिति।
    suspend fun reachability(): Reach {
        val wan = sides(ops).wan.toSet()
        val wanIp = rows(ops, "/ip/address").firstOrNull { it["interface"] in wan && it["disabled"] != "true" }
            ?.get("address")?.substringBefore('/').orEmpty()
        val pub = rows(ops, "/ip/cloud").firstOrNull()?.get("public-address").orEmpty()
        /**
         * isCgnat stays false when no WAN address was found, so the check never runs on an empty
         * string.
         */
        return Reach(wanIp, pub, wanIp.isNotBlank() && isPrivateOrCgnat(wanIp), cgnatIp(wanIp))
    }

    // "jpc-vpn" WireGuard इंटरफ़ेस न मिले तो null।
    private suspend fun wgServer(endpoint: String): WgServer? {
        val i = rows(ops, "/interface/wireguard").firstOrNull { it["name"] == "jpc-vpn" } ?: return null
        val addr = rows(ops, "/ip/address").firstOrNull { it["interface"] == "jpc-vpn" }?.get("address").orEmpty()
        // A missing or non-numeric listen-port becomes 0, and disabled is true only for the exact
        // value "true".
        return WgServer("jpc-vpn", i["listen-port"]?.toIntOrNull() ?: 0, addr, i["public-key"].orEmpty(), endpoint, i["disabled"] == "true")
    }

}
