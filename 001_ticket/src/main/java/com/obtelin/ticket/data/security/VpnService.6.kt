/*
 * Sets up an L2TP/IPsec server on the router through RouterOps, in order: it ensures the address
 * pool, creates or updates the PPP profile, sets the server with a shared key, then opens ports,
 * adds NAT and enables the endpoint. Each step throws through getOrThrow, and runCatching turns
 * any throw into a failed Result. Steps already done are not undone.
 */
package com.obtelin.ticket.data.security

// This file shows part 6 of 11 of the class VpnService. This part sets up an L2TP/IPsec
// server on the router: it creates the address pool and PPP profile, stores the shared
// key, opens the ports, enables masquerading and turns the endpoint on.
// Used here, declared in other parts:
//   private suspend fun endpoint(enable: Boolean): String
//   private suspend fun openPort(id: String, proto: String, ports: String?)
//   companion object Companion
//   by name only: freeNet, masquerade
class VpnService(private val ops: RouterOps) {

    /**
     * Active un serveur L2TP/IPsec (clé partagée).
     * La clé est générée si absente et remontée à l'utilisateur.
     */
    suspend fun setupL2tp(secret: String): Result<String> = runCatching {
        val net = freeNet(false)
        // 1) pool d'adresses distribué aux clients.
        if (ops.rows("/ip/pool").none { it["name"] == "jpc-vpn-pool" }) {
            // An existing pool with this name keeps its old ranges even if net has changed.
            ops.add("/ip/pool", mapOf(
                "name" to "jpc-vpn-pool", "ranges" to "$net.10-$net.250",
                "comment" to "Acme VPN",
            )).getOrThrow()
        }
        // 2) profil : adresse locale existante, sinon .1 de la plage ; sert aussi de DNS.
        val prof = ops.rows("/ppp/profile").firstOrNull { it["name"] == "jpc-vpn" }
        // A non-blank local address already set is kept, so running setup again does not move the
        // server address.
        val localIp = prof?.get("local-address").takeUnless { it.isNullOrBlank() } ?: "$net.1"
        val attrs = mapOf(
            "local-address" to localIp, "remote-address" to "jpc-vpn-pool",
            "dns-server" to localIp, "use-encryption" to "yes", "change-tcp-mss" to "yes",
        )
        // An existing profile is updated by its .id with attrs only, so its name and comment stay
        // as they are.
        if (prof == null) ops.add("/ppp/profile", attrs + ("name" to "jpc-vpn") + ("comment" to "Acme VPN entreprise")).getOrThrow()
        else prof[".id"]?.let { ops.set("/ppp/profile", it, attrs).getOrThrow() }
        // 3) clé partagée + serveur.
        // Clé saisie, sinon clé déjà réglée sur le serveur, sinon une fraîche.
        val auth: String = secret.trim().takeIf { it.isNotBlank() }
            ?: ops.rows("/interface/l2tp-server/server").firstOrNull()?.get("ipsec-secret").takeUnless { it.isNullOrBlank() }
            ?: random(20)
        // This checks a typed or stored key alike; a short one fails the Result after the pool and
        // profile are already written.
        require(auth.length >= 8) { "clé partagée : 8 caractères minimum" }
        ops.run("/interface/l2tp-server/server/set", mapOf(
            "enabled" to "yes", "use-ipsec" to "required", "ipsec-secret" to auth,
            "default-profile" to "jpc-vpn", "authentication" to "mschap2",
        )).getOrThrow()
        // 4) ports + NAT vers l'entreprise.
        openPort("l2tp", "udp", "500,4500,1701")
        // ESP is an IP protocol with no ports, hence null.
        openPort("esp", "ipsec-esp", null)
        masquerade("l2tp-nat", "$net.0/24")
        endpoint(true)
        "serveur L2TP/IPsec actif · clé partagée : $auth"
    }

}
