/*
 * The company VPN (WireGuard and L2TP/IPsec) on the router through RouterOps, and a helper deriving
 * a network string from an address.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.domain.model.isPrivateOrCgnat
import java.security.SecureRandom

/** Deriva a rede a partir de "x.y.z.w/pp" -> "x.y.z.0/pp" (sem prefixo, usa /24). */
fun String.toNet(): String {
    val ip = substringBefore('/'); val p = substringAfter('/', "24"); return ip.substringBeforeLast('.') + ".0/$p"
}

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

        const val MT_PPP_PROFILE = "jpc-vpn"

        const val CMT = "jpc-vpn:l2tp"

        private val secureRandom = SecureRandom()

        fun random(len: Int): String {
            // I, O, i, l, o, 0 and 1 are left out, giving 55 characters.
            val charset = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"
            val chars = charset.toList()
            val sb = StringBuilder()
            var i = 0
            while (i < len) {
                sb.append(chars[secureRandom.nextInt(chars.size)])
                i++
            }
            return sb.toString()
        }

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
    }

    /*
     * Builds one snapshot of a router's VPN setup through RouterOps: the OS version, the WireGuard
     * server and its peers, the L2TP server, and its PPP users with their live sessions. Entries are
     * linked to this service by the WG_IFACE interface, the PPP_PROFILE profile or the TAG comment
     * prefix. Every read goes through rows, and absent fields become empty strings, zero or false.
     */
    /** Baca semua status VPN dalam satu panggilan. */
    suspend fun status(): Status {
        val version = ops.rows("/system/resource").firstOrNull()?.get("version").orEmpty()
        // Only a rosVersion result whose first part is at least 7 enables the WireGuard read;
        // below that, wg is null and peers stay empty.
        val v7 = rosVersion(version).first >= 7

        val endpoint = endpoint(false)
        val wg: WgServer? = if (v7) wgServer(endpoint) else null
        val peers: List<WgPeer> = wg?.let { srv ->
            ops.rows("/interface/wireguard/peers")
                .filter { it["interface"] == WG_IFACE }
                .map { p ->
                    val comment = p["comment"].orEmpty().removePrefix(TAG)
                    WgPeer(
                        id = p[".id"].orEmpty(),
                        name = comment.ifBlank { p["name"].orEmpty() },
                        address = p["allowed-address"].orEmpty().substringBefore(','),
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
        val srv = ops.rows("/interface/l2tp-server/server").firstOrNull()
        val server: L2tpServer? = srv?.let { s ->
            L2tpServer(
                enabled = s["enabled"] == "true",
                ipsec = s["use-ipsec"].orEmpty().let { it == "yes" || it == "required" },
                secret = s["ipsec-secret"].orEmpty(),
                endpoint = endpoint,
            )
        }
        // A user is online when an active L2TP session has the same name, and the first match
        // wins; otherwise the address and uptime stay empty.
        val sessions = ops.rows("/ppp/active").filter { it["service"] == "l2tp" }
        val users: List<L2tpUser> = ops.rows("/ppp/secret")
            .filter { it["profile"] == PPP_PROFILE }
            .map { s ->
                val active = sessions.firstOrNull { it["name"] == s["name"] }
                L2tpUser(
                    id = s[".id"].orEmpty(),
                    name = s["name"].orEmpty(),
                    password = s["password"].orEmpty(),
                    disabled = s["disabled"] == "true",
                    online = active != null,
                    address = active?.get("address").orEmpty(),
                    uptime = active?.get("uptime").orEmpty(),
                )
            }

        // Server L2TP hanya dilaporkan bila aktif atau masih punya pengguna.
        val l2tpActive = server?.takeIf { it.enabled || users.isNotEmpty() }

        // Users are returned even when l2tp is null.
        return Status(
            version = version,
            wgSupported = v7,
            wg = wg,
            peers = peers,
            l2tp = l2tpActive,
            l2tpUsers = users,
            endpoint = endpoint,
            lanNets = lanNets(),
        )
    }

    /*
     * Reads router rows through RouterOps to describe how a VPN server is reached: the WAN and cloud
     * public addresses, and the jpc-vpn WireGuard interface.
     */
    data class Scaffold(val reach: Reach, val wgServer: WgServer?, val peers: List<Map<String, String>>, val splitTunnelOk: Boolean, val splitTunnelDetail: String)

    // WAN इंटरफ़ेस का IP (बिना प्रीफ़िक्स), /ip/cloud का पब्लिक IP और निजी/CGNAT स्थिति।
    suspend fun reachability(): Reach {
        val wan = ops.sides().wan.toSet()
        val wanIp = ops.rows("/ip/address").firstOrNull { it["interface"] in wan && it["disabled"] != "true" }
            ?.get("address")?.substringBefore('/').orEmpty()
        val pub = ops.rows("/ip/cloud").firstOrNull()?.get("public-address").orEmpty()
        /**
         * isCgnat stays false when no WAN address was found, so the check never runs on an empty
         * string.
         */
        return Reach(wanIp, pub, wanIp.isNotBlank() && isPrivateOrCgnat(wanIp), cgnatIp(wanIp))
    }

    // "jpc-vpn" WireGuard इंटरफ़ेस न मिले तो null।
    private suspend fun wgServer(endpoint: String): WgServer? {
        val i = ops.rows("/interface/wireguard").firstOrNull { it["name"] == "jpc-vpn" } ?: return null
        val addr = ops.rows("/ip/address").firstOrNull { it["interface"] == "jpc-vpn" }?.get("address").orEmpty()
        // A missing or non-numeric listen-port becomes 0, and disabled is true only for the exact
        // value "true".
        return WgServer("jpc-vpn", i["listen-port"]?.toIntOrNull() ?: 0, addr, i["public-key"].orEmpty(), endpoint, i["disabled"] == "true")
    }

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
        masquerade("wg-nat", wg.address.toNet())
        "serveur WireGuard prêt sur le port UDP ${wg.port} (${wg.address}) · adresse publique : ${wg.endpoint.ifBlank { "à préciser" }}"
    }

    /*
     * Manages WireGuard clients on the router through RouterOps. addWgPeer makes the key pair on the
     * device, sends only the public key as a peer on the "jpc-vpn" interface, and returns the client
     * .conf text. setPeerDisabled switches an existing peer on or off by its router id. Peers made
     * here are found by interface "jpc-vpn" and the comment "jpc-vpn:<name>".
     */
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
            it["allowed-address"]?.substringBefore('/')?.substringAfterLast('.')?.toIntOrNull()
        }.toSet() + 1
        val host = (2..254).firstOrNull { it !in used } ?: error("plus d'adresse libre dans ${srv.address}")

        // endpoint : l'override s'il est saisi, sinon celui connu du routeur
        val ep = endpointOverride.ifBlank { srv.endpoint }
        require(ep.isNotBlank()) { "adresse publique du routeur inconnue : saisissez-la (IP publique ou nom DDNS)" }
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
            allowed = if (fullTunnel) "0.0.0.0/0" else (lanNets() + srv.address.toNet()).distinct().joinToString(", ")
        )
        conf
    }

    suspend fun setPeerDisabled(id: String, disabled: Boolean) {
        // Unlike addWgPeer, a router failure is thrown here instead of being wrapped in a Result.
        ops.set("/interface/wireguard/peers", id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
    }

    /*
     * Sets up an L2TP/IPsec server on the router through RouterOps, in order: it ensures the address
     * pool, creates or updates the PPP profile, sets the server with a shared key, then opens ports,
     * adds NAT and enables the endpoint. Each step throws through getOrThrow, and runCatching turns
     * any throw into a failed Result. Steps already done are not undone.
     */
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

    /*
     * Manages L2TP accounts as router rows under /ppp/secret through RouterOps, and ends live sessions
     * listed under /ppp/active. Only addL2tpUser returns a Result; the other methods raise failures
     * through getOrThrow.
     */
    // L2TP user handling: adding, enabling or disabling, removing and kicking
    // users through the router.
    suspend fun addL2tpUser(name: String, password: String = ""): Result<Pair<String, String>> =
        runCatching {
            val n = name.trim()
            // Trimmed names must be 2 to 40 letters, digits, dots, underscores, at signs or hyphens; the
            // exception becomes a failed Result through runCatching.
            if (!Regex("^[A-Za-z0-9._@-]{2,40}$").matches(n)) {
                throw IllegalArgumentException("identifiant : lettres, chiffres, . _ - @")
            }
            val existing = ops.rows("/ppp/secret")
            // Compared with each row's name, so "bob" and "Bob" count as different users.
            require(existing.none { it["name"] == n }) { "« $n » existe déjà" }
            val pw = if (password.isBlank()) random(10) else password
            // A generated password is always 10 characters, so only a supplied one can fail here.
            require(pw.length >= 6) { "mot de passe : 6 caractères minimum" }
            val item = mapOf(
                "name" to n,
                "password" to pw,
                "service" to "l2tp",
                "profile" to MT_PPP_PROFILE,
                "comment" to CMT,
            )
            ops.add("/ppp/secret", item).getOrThrow()
            // Returning the password lets the caller show a generated one.
            n to pw
        }

    suspend fun setL2tpUserDisabled(id: String, disabled: Boolean) {
        ops.set("/ppp/secret", id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
    }

    suspend fun removeL2tpUser(id: String) {
        ops.remove("/ppp/secret", id).getOrThrow()
    }

    // Removes every active session of the user; removal failures are ignored.
    suspend fun kickL2tp(name: String) {
        val active = ops.rows("/ppp/active")
        val sessions = active.filter { it["name"] == name }
        for (s in sessions) {
            val id = s[".id"]
            if (id != null) ops.remove("/ppp/active", id)
        }
    }

    /*
     * Removes every router entry tied to jpc-vpn through RouterOps, one menu at a time, by listing
     * rows, matching them on a field and deleting each match by its id. The steps run in sequence and
     * share no state.
     */
    // Deletes the jpc-vpn entries from the router (peers, addresses, interfaces, secrets,
    // profiles, pools and firewall rules) and disables the L2TP server if it used the jpc-vpn profile.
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
                row[".id"]?.let { ops.remove("/interface/wireguard/peers", it).getOrThrow() }
            }
        // WireGuard addresses
        ops.rows("/ip/address")
            .filter { it["interface"] == "jpc-vpn" }
            .forEach { row ->
                row[".id"]?.let { ops.remove("/ip/address", it).getOrThrow() }
            }
        // WireGuard interface
        ops.rows("/interface/wireguard")
            .filter { it["name"] == "jpc-vpn" }
            .forEach { row ->
                row[".id"]?.let { ops.remove("/interface/wireguard", it).getOrThrow() }
            }
        // PPP secrets
        ops.rows("/ppp/secret")
            .filter { it["profile"] == "jpc-vpn" }
            .forEach { row ->
                row[".id"]?.let { ops.remove("/ppp/secret", it).getOrThrow() }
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
            ).getOrThrow()
        }
        // PPP profile
        ops.rows("/ppp/profile")
            .filter { it["name"] == "jpc-vpn" }
            .forEach { row ->
                row[".id"]?.let { ops.remove("/ppp/profile", it).getOrThrow() }
            }
        // IP pool
        ops.rows("/ip/pool")
            .filter { it["name"] == "jpc-vpn-pool" }
            .forEach { row ->
                row[".id"]?.let { ops.remove("/ip/pool", it).getOrThrow() }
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
                    row[".id"]?.let { ops.remove(path, it).getOrThrow() }
                }
        }
        // The same message is returned whether or not anything was removed. If an ops call throws,
        // the removals already made stay in place.
        return "VPN entreprise retiré"
    }

    /*
     * Reads and changes router settings through RouterOps for VPN setup. It finds the address clients
     * should dial, lists the active LAN networks, picks a VPN subnet prefix and adds input firewall
     * rules. Each method queries ops.rows afresh instead of caching, so it sees what earlier calls
     * changed. Later runs recognise existing VPN items by the jpc-vpn interface, the pool name and the
     * comment.
     */
    /**
     * 접속 주소는 `/ip/cloud` — dns-name(DDNS), 비어 있으면 public-address, 둘 다 없으면 빈 문자열.
     * [enable] 일 때 DDNS 가 꺼져 있으면 먼저 켜고 다시 읽는다.
     */
    private suspend fun endpoint(enable: Boolean): String {
        // Only the first /ip/cloud row is used; when there is no row, both lookups below give null
        // and the result is empty.
        var cloud = ops.rows("/ip/cloud").firstOrNull()
        if (enable && cloud != null && cloud["ddns-enabled"] != "true") {
            ops.run("/ip/cloud/set", mapOf("ddns-enabled" to "yes"))
            // Re-read after enabling DDNS so that a newly assigned dns-name can be picked up by
            // the check below.
            cloud = ops.rows("/ip/cloud").firstOrNull()
        }
        if (!cloud?.get("dns-name").isNullOrBlank()) return cloud?.get("dns-name") ?: ""
        return cloud?.get("public-address") ?: ""
    }

    /** LAN 쪽 인터페이스에 붙은 활성 `/ip/address` 의 네트워크(CIDR, 접두 길이가 없으면 /24). */
    private suspend fun lanNets(): List<String> {
        val lan = ops.sides().lan.toSet()
        return ops.rows("/ip/address")
            .filter { it["interface"] in lan && it["disabled"] != "true" }
            .mapNotNull { r -> r["network"]?.let { n -> "$n/${(r["address"] ?: "").substringAfter('/', "24")}" } }
            .distinct()
    }

    /**
     * VPN 서브넷 접두사(앞 세 옥텟). 이미 jpc-vpn 주소(WG)나 jpc-vpn-pool(L2TP)이 있으면 그걸 쓰고,
     * 없으면 기존 주소·풀과 겹치지 않는 첫 후보를, 모두 겹치면 첫 후보를 고른다.
     */
    private suspend fun freeNet(wg: Boolean): String {
        if (wg) ops.rows("/ip/address").firstOrNull { it["interface"] == "jpc-vpn" }?.get("address")
            ?.let { return it.substringBefore('/').substringBeforeLast('.') }
        else ops.rows("/ip/pool").firstOrNull { it["name"] == "jpc-vpn-pool" }?.get("ranges")
            ?.let { return it.substringBefore('-').substringBeforeLast('.') }
        val used = ops.rows("/ip/address").mapNotNull { it["address"]?.substringBefore('/')?.substringBeforeLast('.') }.toSet() +
            ops.rows("/ip/pool").flatMap { (it["ranges"] ?: "").split(',').map { r -> r.substringBefore('-').substringBeforeLast('.') } }
        val candidates = if (wg) WG_NETS else L2TP_NETS
        return candidates.firstOrNull { it !in used } ?: candidates.first()
    }

    /** input 체인에 VPN 용 accept 룰을 첫 비동적 룰 앞(`place-before`)에 넣는다. 같은 id 의 룰이
     *  이미 있으면 다시 만들지 않는다(멱등). [ports] null 이면 포트 없이 프로토콜만 연다. */
    private suspend fun openPort(id: String, proto: String, ports: String?) {
        val f = "/ip/firewall/filter"
        if (ops.rows(f).any { it["comment"] == "jpc-vpn:$id" }) return
        // Placing the rule before the first static rule puts the accept ahead of configured drop
        // rules, and dynamic rules are never used as anchors; with no static rule the new rule is
        // appended.
        val anchor = ops.rows(f).firstOrNull { it["dynamic"] != "true" }?.get(".id")
        val r = mutableMapOf("chain" to "input", "protocol" to proto)
        if (ports != null) r["dst-port"] = ports
        r["action"] = "accept"
        r["comment"] = "jpc-vpn:$id"
        if (anchor != null) r["place-before"] = anchor
        // A failed add throws here instead of being ignored.
        ops.add(f, r).getOrThrow()
    }

    /*
     * VpnService drives router configuration through RouterOps, whose rows return string maps and
     * whose add returns a Result. masquerade adds a srcnat masquerade rule tagged by a per-id comment,
     * so repeated calls add nothing. The companion holds pure helpers: WireGuard client config text,
     * handshake-age parsing, a carrier-grade NAT check and random strings. The data classes carry L2TP
     * server, L2TP user and reachability values.
     */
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

    /*
     * Defines immutable data shapes for a WireGuard and L2TP VPN setup, covering peers, the server
     * interface and one combined status value.
     */
    /**
     * A peer whose handshake text yields no parsed age counts as offline, because the null falls
     * back to Long.MAX_VALUE, which never passes the 180-second check.
     */
    data class WgPeer(
        val id: String,
        val name: String,
        val address: String,
        val publicKey: String,
        val lastHandshake: String,
        val rx: Long,
        val tx: Long,
        val disabled: Boolean,
        val endpoint: String,
    ) {
        /** true when the last handshake parses to an age under 180 seconds */
        val online: Boolean
            get() = (handshakeSeconds(lastHandshake) ?: Long.MAX_VALUE) < 180
    }

    /** WireGuard server interface. */
    data class WgServer(
        val iface: String,
        val port: Int,
        val address: String,
        val publicKey: String,
        val endpoint: String,
        val disabled: Boolean,
    )

    /**
     * Groups server, peer and L2TP data into one value; wg and l2tp are nullable, so callers must
     * handle their absence.
     */
    data class Status(
        val version: String,
        val wgSupported: Boolean,
        val wg: WgServer?,
        val peers: List<WgPeer>,
        val l2tp: L2tpServer?,
        val l2tpUsers: List<L2tpUser>,
        val endpoint: String,
        val lanNets: List<String>,
    )
}
