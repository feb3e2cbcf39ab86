/*
 * Manages WireGuard clients on the router through RouterOps. addWgPeer makes the key pair on the
 * device, sends only the public key as a peer on the "jpc-vpn" interface, and returns the client
 * .conf text. setPeerDisabled switches an existing peer on or off by its router id. Peers made
 * here are found by interface "jpc-vpn" and the comment "jpc-vpn:<name>".
 */
package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {

    // ── WireGuard ─────────────────────────────────────────────────────────────

    /**
     * Génère l'appairage d'un client WG : keypair X25519 CÔTÉ APPAREIL (secrète),
     * peer posé sur le routeur, et la config .conf du client.
     * fullTunnel = tout le trafic passe ; sinon LAN + réseau du tunnel seulement.
     */
    suspend fun addWgPeer(name: String, fullTunnel: Boolean, endpointOverride: String = ""): Result<String> = runCatching {
        // Keeps only safe characters and caps the name at 40 characters, so "Marie's PC!" becomes
        // "Maries PC"; the result is also the duplicate key in the comment.
        val n = name.trim().replace(Regex("[^A-Za-z0-9 _.@-]"), "").take(40)
        require(n.isNotBlank()) { "nom du client requis (ex. Portable Marie)" }
        val srv = wgServer(endpoint(enable = true)) ?: error("installez d'abord le serveur WireGuard")
        val peers = ops.rows("/interface/wireguard/peers").filter { it["interface"] == "jpc-vpn" }
        require(peers.none { it["comment"] == "jpc-vpn:$n" }) { "« $n » existe déjà" }
        // IP libre dans le même /24 que le serveur (serveur .1)
        val base = srv.address.substringBefore('/').substringBeforeLast('.')
        // Collects the last octet of each peer's address and reserves 1 for the server; with peers
        // at .2 and .3, used is {1,2,3} and host becomes 4.
        val used = peers.mapNotNull {
            (it["allowed-address"] as String?)?.substringBefore('/')?.substringAfterLast('.')?.toIntOrNull()
        }.toSet() + 1
        val host = (2..254).firstOrNull { it !in used } ?: error("plus d'adresse libre dans ${srv.address}")

        // Only pub goes to the router; priv appears only in the returned config.
        val (priv, pub) = X25519.keyPair()
        ops.add(
            "/interface/wireguard/peers",
            mapOf(
                "interface" to "jpc-vpn",
                "public-key" to pub,
                "allowed-address" to "$base.$host/32",
                "comment" to "jpc-vpn:$n"
            )
        ).getOrThrow()
        // endpoint : l'override s'il est saisi, sinon celui connu du routeur
        val ep = endpointOverride.ifBlank { srv.endpoint }
        require(ep.isNotBlank()) { "adresse publique du routeur inconnue : saisissez-la (IP publique ou nom DDNS)" }
        // DNS client : la passerelle routeur seulement si elle résout (allow-remote-requests),
        // sinon repli 1.1.1.1
        val dns = if (ops.rows("/ip/dns").firstOrNull()?.get("allow-remote-requests") == "true") {
            srv.address.substringBefore('/')
        } else "1.1.1.1"
        // In split mode, LAN networks plus the tunnel network are deduplicated and joined with ",
        // ".
        val conf = wgConfig(
            privateKey = priv,
            address = "$base.$host/32",
            dns = dns,
            serverPub = srv.publicKey,
            endpoint = "$ep:${srv.port}",
            // tunnel seul = LAN + réseau WG
            allowedIps = if (fullTunnel) "0.0.0.0/0" else (lanNets() + toNet(srv.address)).distinct().joinToString(", ")
        )
        conf
    }

    suspend fun setPeerDisabled(id: String, disabled: Boolean) {
        // Unlike addWgPeer, a router failure is thrown here instead of being wrapped in a Result.
        ops.set("/interface/wireguard/peers", id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
    }
}
