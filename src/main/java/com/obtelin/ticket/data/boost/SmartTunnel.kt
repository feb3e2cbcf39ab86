/*
 * Builds, inspects and removes a policy-routed WireGuard tunnel on a RouterOS 7 router, working
 * only through RouterOps row reads, adds, sets and removes. apply and applyViaHub both end in
 * install. install first calls remove, then adds, in order: the interface or hub peer change, a
 * routing table and routes, NAT, address lists, DNS forwards, mangle marks, a fasttrack bypass, a
 * guard script with its scheduler, and a marker script, written last, or before the hub peer
 * change in hub mode. Every row it adds has a comment
 * starting with TAG, and remove deletes by that prefix, so the comment is the shared record of
 * what the tunnel owns. status, applyViaHub and remove read the pipe-separated key=value marker
 * that encodeCfg writes, which is how the hub's original allowed-address lasts from install to
 * removal.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.data.security.ensureLists
import com.obtelin.ticket.data.security.rosVersion
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides

/**
 * Tunnel intelligent : pose sur le routeur une interface WireGuard séparée
 * (jpc-tun), ou réutilise l'accès distant ObteLin déjà installé, puis y dirige
 * tout le trafic ou seulement certains sites :
 *
 *  - une table de routage dédiée « jpc-tun » avec une route par défaut vers le
 *    tunnel (distance 1) et, en option, un repli par la connexion normale
 *    (distance 20) ;
 *  - le trafic sortant du tunnel est NATé ;
 *  - ciblage par listes d'adresses alimentées par des DNS statiques FWD, avec
 *    ajout direct à la liste si le DNS statique est refusé ;
 *  - mangle : marquage des connexions du LAN puis marque de routage ; le DNS
 *    du routeur (UDP 53) peut aussi suivre le tunnel ;
 *  - les connexions marquées sont acceptées juste avant la règle fasttrack ;
 *  - MSS ajusté ;
 *  - un script de garde planifié : handshake trop vieux -> route coupée, retour -> route réactivée.
 */
class SmartTunnel(private val ops: RouterOps) {

    /**
     * Accès distant ObteLin déjà installé sur ce routeur (pair
     * comment="obtelin-hub"). Son interface sert de porte au tunnel
     * « secours » : aucun fichier .conf à transmettre.
     */
    data class Hub(val iface: String, val allowed: String, val endpoint: String)

    /** null = l'accès distant n'est pas installé (ou son pair est désactivé). */
    suspend fun hub(): Hub? {
        /**
         * Takes the first peer that has the HUB_PEER comment and is not disabled. If every such
         * peer is disabled or has no interface name, the result is null.
         */
        val p = ops.rows("/interface/wireguard/peers")
            .firstOrNull { it["comment"] == HUB_PEER && it["disabled"] != "true" } ?: return null
        /**
         * A blank interface name also counts as absent, because it becomes the route gateway and
         * the marker's hub= value. A missing allowed-address or endpoint becomes an empty string.
         */
        val iface = p["interface"]?.takeIf { it.isNotBlank() } ?: return null
        return Hub(iface, p["allowed-address"] ?: "", p["endpoint-address"] ?: "")
    }

    /** Lit l'état du tunnel sur ce routeur. */
    suspend fun status(): TunnelStatus {
        // An empty string when there is no CFG script, so every g() lookup below returns "" and
        // the status describes a local tunnel.
        val cfg = ops.rows("/system/script").firstOrNull { it["name"] == CFG }?.get("source") ?: ""
        // Returns the text after the first '=' of the first segment starting with "k=". For
        // "what=SITES|cats=a,b", g("cats") is "a,b". A missing key gives "".
        fun g(k: String) = cfg.split('|').firstOrNull { it.startsWith("$k=") }
            ?.substringAfter('=') ?: ""
        val viaHub = g("via") == "hub"
        val wg = ops.rows("/interface/wireguard")
        // In hub mode the interface is the one named by the marker's hub= entry; otherwise it is
        // the dedicated IFACE interface.
        val iface = if (viaHub) wg.firstOrNull { it["name"] == g("hub") }
        else wg.firstOrNull { it["name"] == IFACE }
        val peers = ops.rows("/interface/wireguard/peers")
        // The local peer is looked up by the comment IFACE, which is the same string as the TAG
        // that install writes on it.
        val peer = peers.firstOrNull { it["comment"] == if (viaHub) HUB_PEER else IFACE }
        // The exact match on TAG finds only the tunnel route, never the fallback route commented
        // "jpc-tun:secours".
        val routeRow = ops.rows("/ip/route").firstOrNull { it["comment"] == TAG }
        // Côté secours, l'interface de l'accès distant existe toujours :
        // c'est la présence de la route par défaut du tunnel qui dit
        // « le secours est installé ».
        val active = iface != null && (!viaHub || routeRow != null)
        // The marker's ep= value comes first. Without it, the value is built from the peer's
        // fields, which gives ":" when there is no peer at all.
        val ep = g("ep").ifBlank {
            "${peer?.get("endpoint-address").orEmpty()}:${peer?.get("endpoint-port").orEmpty()}"
        }
        // handshakeSec stays null without a peer, what is null for an unknown name, and
        // fallback is true unless the marker says exactly "0", so a missing marker reads as
        // fallback on.
        return TunnelStatus(
            installed = active,
            endpoint = ep,
            handshakeSec = peer?.get("last-handshake")
                ?.let { VpnService.handshakeSeconds(it) },
            rx = peer?.get("rx")?.toLongOrNull() ?: 0L,
            tx = peer?.get("tx")?.toLongOrNull() ?: 0L,
            routeOn = routeRow != null && routeRow["disabled"] !in setOf("true", "yes"),
            what = TunnelWhat.entries.firstOrNull { it.name == g("what") },
            categories = g("cats").split(',').filter { it.isNotBlank() }.toSet(),
            scopes = g("scopes").split(',').filter { it.isNotBlank() },
            fallback = g("fallback") != "0",
            viaHub = viaHub,
        )
    }

    /**
     * Installe un tunnel via l'accès distant ObteLin déjà posé : aucune clé,
     * aucun fichier. Le pair du hub n'est pas recréé : son allowed-address est
     * élargi, et les adresses d'origine sont mémorisées dans le marqueur puis
     * restaurées au retrait. Remplace tout tunnel précédent.
     */
    suspend fun applyViaHub(
        what: TunnelWhat, categories: Set<String>, scopes: List<String>,
        fallback: Boolean = true,
    ): String {
        // This throws IllegalStateException before anything on the router is touched.
        val h = hub() ?: throw IllegalStateException(
            "accès distant ObteLin absent sur ce routeur : installez-le d'abord " +
                "(menu « Accès distant » → Ajouter à mon compte)"
        )
        // Si un secours est déjà posé, on repart de l'allowed-address d'origine
        // mémorisé, jamais de celui déjà élargi.
        val prev = ops.rows("/system/script").firstOrNull { it["name"] == CFG }?.get("source") ?: ""
        val orig = prev.split('|')
            .firstOrNull { it.startsWith("orig=") }?.substringAfter('=')?.replace(';', ',')
            ?.takeIf { prev.contains("via=hub") }
            ?: h.allowed.split(',').map { it.trim() }
                .filter { it.isNotBlank() && it != "0.0.0.0/0" }.joinToString(",")
        // The Hub passed on carries the original list. install widens from that list, and
        // encodeCfg stores it as orig=.
        val hub2 = h.copy(allowed = orig)
        // Conf sans clé : seul l'hôte sert (marqueur et message).
        val conf = WgConf("", emptyList(), emptyList(), "", null,
            h.endpoint.ifBlank { "serveur ObteLin" }, 0, null)
        // The original list must be read before this call, because install starts with remove,
        // which restores the peer and deletes the marker.
        return install(TunnelSpec(conf, what, categories, scopes, fallback), hub2)
    }

    /** Installe le tunnel. @throws IllegalArgumentException si version de RouterOS ou contenu invalide. */
    suspend fun apply(s: TunnelSpec): String = install(s, null)

    /**
     * Shared by both entry points. When hub is null it creates a dedicated interface and peer from
     * s.conf; otherwise it widens the hub peer. Every step after that is the same, except the NAT
     * connection-mark and the peer comment the guard watches. Most adds use getOrThrow, so a
     * failure stops partway and leaves the rows already added. Their TAG comments let a later
     * remove clear them.
     */
    private suspend fun install(s: TunnelSpec, hub: Hub?): String {
        val ver = ops.rows("/system/resource").firstOrNull()?.get("version") ?: ""
        // rosVersion(...).first is compared as the major version. A failing require throws
        // IllegalArgumentException.
        require(rosVersion(ver).first >= 7) {
            "le tunnel intelligent demande RouterOS 7 (WireGuard) ; ce routeur est en $ver"
        }
        // SITES with no category would create mark rules that match an empty DST list, so at least
        // one category is required.
        if (s.what != TunnelWhat.ALL) {
            require(s.categories.isNotEmpty()) { "choisissez au moins un site à faire passer par le tunnel" }
        }
        // On repart propre : rejouer ne doit jamais empiler deux tunnels.
        remove()

        val c = s.conf
        val sides = ops.sides()
        val table = ops.rows("/ip/route")
        // Passerelle de la route par défaut active de la table main : sert au repli.
        val mainRow = table.firstOrNull {
            // A row with no routing-table field is treated as part of main.
            it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" &&
                (it["routing-table"] ?: "main") == "main"
        }
        val mainGw = mainRow?.let {
            (it["immediate-gw"] ?: it["gateway"] ?: "").substringBefore('%')
        }.orEmpty()

        // 1. L'interface : une interface dédiée, ou celle de l'accès distant ObteLin.
        val iface = if (hub == null) {
            // The port depends only on the peer public key and falls in 30000–49999. Kotlin's mod
            // keeps the result non-negative for a negative hashCode.
            val listenPort = 30000 + c.publicKey.hashCode().mod(20000)
            // The MTU defaults to 1380 and is clamped: 1500 becomes 1420, and 1200 becomes 1280.
            ops.add("/interface/wireguard", mapOf(
                "name" to IFACE,
                "private-key" to c.privateKey,
                "listen-port" to listenPort.toString(),
                "mtu" to (c.mtu ?: 1380).coerceIn(1280, 1420).toString(),
                "comment" to TAG,
            )).getOrThrow()
            // The preshared-key entry is added only when the conf has one, so no empty key is
            // sent.
            val peer = buildMap {
                put("interface", IFACE)
                put("public-key", c.publicKey)
                put("endpoint-address", c.endpointHost)
                put("endpoint-port", c.endpointPort.toString())
                put("allowed-address", "0.0.0.0/0")
                put("persistent-keepalive", "25s")
                put("comment", TAG)
                c.presharedKey?.let { put("preshared-key", it) }
            }
            ops.add("/interface/wireguard/peers", peer).getOrThrow()
            c.addresses.filter { it.contains('.') }.forEach { a ->
                ops.add("/ip/address", mapOf(
                    "address" to (if (a.contains('/')) a else "$a/32"),
                    "interface" to IFACE, "comment" to TAG,
                )).getOrThrow()
            }
            IFACE
        } else {
            // Côté secours : on élargit le pair existant de l'accès distant à 0.0.0.0/0.
            val p = ops.rows("/interface/wireguard/peers")
                .first { it["comment"] == HUB_PEER }
            // getValue throws if the row has no .id, just as first() above throws if the hub peer
            // disappeared after hub() ran.
            val id = p.getValue(".id")
            val merged = (hub.allowed.split(',').filter { it.isNotBlank() } + "0.0.0.0/0")
                .joinToString(",")
            // Le marqueur est posé avant l'élargissement, pour que remove() restaure toujours le pair.
            ops.add("/system/script", mapOf(
                "name" to CFG, "source" to encodeCfg(s, hub),
                "comment" to "$TAG : réglages du tunnel intelligent",
            )).getOrThrow()
            ops.set("/interface/wireguard/peers", id, mapOf("allowed-address" to merged)).getOrThrow()
            hub.iface
        }

        // 2. Table de routage dédiée + route par défaut vers le tunnel.
        ops.add("/routing/table", mapOf(
            "name" to TABLE, "fib" to "", "comment" to TAG,
        )).getOrThrow()
        // The route is created disabled. The guard script enables it only when the watched peer's
        // handshake is recent, and it finds the route by this exact TAG comment.
        ops.add("/ip/route", mapOf(
            "dst-address" to "0.0.0.0/0", "gateway" to iface,
            "routing-table" to TABLE, "distance" to "1", "comment" to TAG,
            "disabled" to "yes",   // activée par le garde-script dès que le handshake est récent
        )).getOrThrow()
        // Repli par la connexion normale, à distance plus élevée.
        if (s.fallback && mainGw.isNotBlank()) {
            // This route is in the same table with distance 20, so it carries the traffic whenever
            // the distance-1 tunnel route is disabled by the guard.
            ops.add("/ip/route", mapOf(
                "dst-address" to "0.0.0.0/0", "gateway" to mainGw,
                "routing-table" to TABLE, "distance" to "20",
                "comment" to "$TAG:secours",
            )).getOrThrow()
        }

        // 3. NAT : le paquet sort avec l'IP de l'interface tunnel.
        val nat = ops.rows("/ip/firewall/nat")
        // The masquerade rule goes before the first static srcnat rule, so it is checked ahead of
        // the router's existing srcnat rules. With no static srcnat rule it is appended.
        val topNat = nat.firstOrNull { it["dynamic"] != "true" && it["chain"] == "srcnat" }?.get(".id")
        ops.add("/ip/firewall/nat", mapOf(
            "chain" to "srcnat", "out-interface" to iface,
            "action" to "masquerade", "comment" to TAG,
        ) + (if (hub != null) mapOf("connection-mark" to TAG) else emptyMap())
            // Côté secours, seul le trafic marqué par le tunnel est masqué.
            + (topNat?.let { mapOf("place-before" to it) } ?: emptyMap())).getOrThrow()

        // 4. Listes : réseaux locaux à épargner (mode Tout).
        listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
               "100.64.0.0/10", "169.254.0.0/16", "224.0.0.0/4").forEach { r ->
            ops.add("/ip/firewall/address-list", mapOf("list" to LOCAL, "address" to r, "comment" to TAG)).getOrThrow()
        }
        // Les hôtes ObteLin restent aussi hors du tunnel en mode « tout ».
        OBTELIN_HOSTS.forEach { h ->
            ops.add("/ip/firewall/address-list", mapOf("list" to LOCAL, "address" to h, "comment" to TAG))
        }

        // 5. DNS : les domaines choisis sont résolus en FWD et remplissent la
        //    liste jpc-tun-dst ; si le DNS statique est refusé, le domaine est
        //    ajouté directement à la liste.
        // DNS de la conf seulement sans repli ; sinon un DNS public.
        val tunnelDns = c.dns.firstOrNull()?.takeIf { !s.fallback }
        // The conf's DNS is used only when fallback is off. The hub's conf has no DNS, so hub mode
        // always forwards to the public address.
        val dnsTarget = tunnelDns ?: "1.1.1.1"
        // Only SITES fills DST. Mode ALL relies on LOCAL instead.
        if (s.what == TunnelWhat.SITES) {
            val hosts = domains(s.categories)
            for (d in hosts) {
                val ok = ops.add("/ip/dns/static", mapOf(
                    "name" to d, "type" to "FWD", "forward-to" to dnsTarget,
                    "match-subdomain" to "yes", "address-list" to DST, "comment" to TAG,
                )).isSuccess
                // The fallback add does use getOrThrow, so a domain that can be placed neither way
                // aborts the install.
                if (!ok) ops.add("/ip/firewall/address-list", mapOf("list" to DST, "address" to d, "comment" to TAG)).getOrThrow()
            }
        }

        // Hotspot présent : seuls les clients authentifiés sont marqués.
        val hotspotActive = ops.rows("/ip/hotspot").isNotEmpty()
        // A failure to ensure the interface lists is ignored, even though sides.lanList is used as
        // a match below.
        runCatching { ops.ensureLists(sides) }

        // 6. Mangle : les nouvelles connexions venant du LAN sont marquées,
        //    une règle par portée, puis reçoivent la marque de routage.
        val mangle = ops.rows("/ip/firewall/mangle")
        // Every rule is placed before the same top row, so they keep their insertion order.
        // Inserting A then B gives A, B, top: mark-connection rules first, then mark-routing.
        val top = mangle.firstOrNull { it["dynamic"] != "true" }?.get(".id")
        // No scopes gives one rule with no src-address-list, which matches every LAN source.
        val scopes = s.scopes.ifEmpty { listOf("") }
        // Mode « sites » : seule la liste DST ; mode « tout » : tout sauf les réseaux locaux.
        val dstCond = if (s.what == TunnelWhat.SITES) DST else "!$LOCAL"
        for (sc in scopes) {
            installMangle(top, buildMap {
                put("chain", "prerouting"); put("connection-state", "new")
                put("connection-mark", "no-mark")  // ne remarque pas une connexion déjà marquée
                put("in-interface-list", sides.lanList)
                put("dst-address-list", dstCond)
                if (sc.isNotBlank()) put("src-address-list", sc)
                // With any hotspot configured, only authenticated hotspot clients get the mark.
                if (hotspotActive) put("hotspot", "auth")
                put("action", "mark-connection"); put("new-connection-mark", TAG)
                put("passthrough", "yes"); put("comment", TAG)
            })
        }
        // Marked LAN connections get the routing mark. passthrough "no" stops later mangle rules
        // from changing it.
        installMangle(top, mapOf(
            "chain" to "prerouting", "connection-mark" to TAG,
            "in-interface-list" to sides.lanList,
            "action" to "mark-routing", "new-routing-mark" to TABLE,
            "passthrough" to "no", "comment" to TAG,
        ))
        // Le DNS du routeur (UDP 53) suit aussi le tunnel.
        if (tunnelDns != null) {
            // Only the router's own UDP 53 queries to the conf DNS are routed into the tunnel
            // table.
            installMangle(top, mapOf(
                "chain" to "output", "dst-address" to dnsTarget,
                "protocol" to "udp", "dst-port" to "53",
                "action" to "mark-routing", "new-routing-mark" to TABLE,
                "passthrough" to "no", "comment" to TAG,
            ))
        }

        // 7. Connexions marquées acceptées juste avant la règle fasttrack, si elle existe.
        val filter = ops.rows("/ip/firewall/filter")
        // Uses the first enabled, static fasttrack rule. The accept rule placed before it handles
        // established marked connections before that rule can fasttrack them.
        val fasttrack = filter.firstOrNull {
            it["action"] == "fasttrack-connection" && it["disabled"] != "true" && it["dynamic"] != "true"
        }?.get(".id")
        // Without such a rule nothing is added.
        if (fasttrack != null) {
            ops.add("/ip/firewall/filter", mapOf(
                "chain" to "forward", "connection-mark" to TAG,
                "connection-state" to "established,related", "action" to "accept",
                "comment" to TAG, "place-before" to fasttrack,
            )).getOrThrow()
        }

        // 8. MSS ajusté ; un échec n'interrompt pas l'installation.
        runCatching { NetBoost(ops).fixMss() }

        // 9. Garde-script + planificateur : handshake > 3 min -> route coupée.
        ops.add("/system/script", mapOf(
            "name" to GUARD, "source" to guardScript(if (hub != null) HUB_PEER else IFACE),
            "policy" to "read,write,test", "comment" to TAG,
        )).getOrThrow()
        // Runs the guard every 30 seconds from startup, so the disabled tunnel route from step 2
        // can take up to one interval to come up.
        ops.add("/system/scheduler", mapOf(
            "name" to GUARD, "interval" to "30s", "start-time" to "startup",
            "on-event" to "/system script run $GUARD",
            "policy" to "read,write,test", "comment" to TAG,
        )).getOrThrow()

        // 10. Marqueur relu par status() (côté secours, déjà posé à l'étape 1).
        if (hub == null) ops.add("/system/script", mapOf(
            "name" to CFG, "source" to encodeCfg(s, hub),
            "comment" to "$TAG : réglages du tunnel intelligent",
        )).getOrThrow()

        // Category ids with no known category are dropped from the label list.
        val what = if (s.what == TunnelWhat.ALL) "tout le trafic"
        else s.categories.mapNotNull { category(it)?.label }.joinToString(", ")
        val prefix = if (hub != null) "secours ObteLin activé (via le serveur ObteLin, aucun fichier VPN)"
        else "tunnel installé vers ${c.endpointHost}"
        // For example: "tunnel installé vers host : tout le trafic pour tout le monde · secours
        // automatique par la connexion normale".
        return prefix + " : $what" +
            (if (s.scopes.isNotEmpty()) " (${s.scopes.size} forfait(s)/compte(s))" else " pour tout le monde") +
            (if (s.fallback) " · secours automatique par la connexion normale" else " · coupure si le tunnel tombe")
    }

    /** Retire tout ce que le tunnel a posé. */
    suspend fun remove(): String {
        // Secours via l'accès distant : le pair n'est pas supprimé, on
        // restaure l'allowed-address mémorisé dans le marqueur.
        val cfg = ops.rows("/system/script").firstOrNull { it["name"] == CFG }?.get("source") ?: ""
        // A plain substring check, unlike status, which reads the via key.
        if ("via=hub" in cfg) {
            // The hub's allowed-address was saved with ';' separators. They are turned back into
            // ','.
            val orig = cfg.split('|').firstOrNull { it.startsWith("orig=") }
                ?.substringAfter('=')?.replace(';', ',') ?: ""
            ops.rows("/interface/wireguard/peers").firstOrNull { it["comment"] == HUB_PEER }?.let { p ->
                val restored = orig.ifBlank {   // sans marqueur : on ôte seulement 0.0.0.0/0
                    (p["allowed-address"] ?: "").split(',').map { it.trim() }
                        .filter { it != "0.0.0.0/0" }.joinToString(",")
                }
                p[".id"]?.let { if (restored.isNotBlank()) ops.set("/interface/wireguard/peers", it, mapOf("allowed-address" to restored)) }
            }
        }
        // Rules that refer to lists, marks and routes go first. Peers go before their interface,
        // and the routing table is deleted after the routes in it.
        val paths = listOf(
            "/ip/firewall/mangle", "/ip/firewall/filter", "/ip/firewall/nat",
            "/ip/firewall/address-list", "/ip/dns/static", "/ip/route",
            "/ip/address", "/system/scheduler", "/system/script",
            "/interface/wireguard/peers", "/routing/table", "/interface/wireguard",
        )
        for (path in paths) {
            // Les scripts du tunnel (CFG, GUARD) et l'interface jpc-tun sont
            // aussi retirés par leur nom, même sans commentaire.
            ops.rows(path).filter {
                // Matches any row whose comment starts with TAG, which includes "jpc-tun:secours"
                // and the marker's comment. The hub peer's HUB_PEER comment does not match, so the
                // peer is kept.
                isMine(it) ||
                    (path == "/system/script" && it["name"] in setOf(CFG, GUARD)) ||
                    (path == "/interface/wireguard" && it["name"] == IFACE)
            }.forEach { ops.remove(path, it[".id"] ?: return@forEach) }
        }
        return "tunnel intelligent retiré"
    }

    /** Lance le garde aussitôt au lieu d'attendre le planificateur. */
    suspend fun checkNow() {
        // Does nothing if the guard script or its .id is missing.
        val garde = ops.rows("/system/script").firstOrNull { it["name"] == GUARD } ?: return
        val id = garde[".id"] ?: return
        ops.run("/system/script/run", mapOf(".id" to id))
    }

    // --- internes ---

    /** Pose une règle mangle en haut de table (avant la première règle non dynamique). */
    private suspend fun installMangle(top: String?, row: Map<String, String>) {
        // Adds the row at the top when a top row is known; otherwise the rule is appended.
        ops.add("/ip/firewall/mangle", if (top != null) row + ("place-before" to top) else row).getOrThrow()
    }

    private fun isMine(r: Map<String, String>) = (r["comment"] ?: "").startsWith(TAG)

    companion object {
        // TAG, IFACE and TABLE are the same string. The guard and status find the route by comment
        // TAG and the local peer by comment IFACE, so these values must stay equal.
        const val TAG = "jpc-tun"
        const val IFACE = "jpc-tun"
        const val TABLE = "jpc-tun"
        const val DST = "jpc-tun-dst"
        const val LOCAL = "jpc-tun-local"
        /** Hôtes ObteLin épargnés du mode « tout » (voir l'étape 4). */
        val OBTELIN_HOSTS = listOf("remote.routerhub.example", "routerhub.example")
        // A getter, so the list is filtered again on each access.
        val CATEGORIES: List<SiteFilter.Category>
            get() = SiteFilter.CATEGORIES.filter {
                it.id in setOf("tiktok", "youtube", "facebook", "instagram", "whatsapp", "netflix")
            } + EXTRA

        fun category(id: String) = CATEGORIES.firstOrNull { it.id == id }

        // Unknown ids are skipped. "a.com" and "*.a.com" both become "a.com" and are kept once.
        fun domains(ids: Set<String>): List<String> =
            ids.mapNotNull { category(it) }
                .flatMap { it.hosts }
                // Le DNS statique veut un domaine exact ; match-subdomain
                // couvre déjà les sous-domaines.
                .map { it.removePrefix("*.") }
                .distinct()
        // remove also matches these script names when their comment has been changed.
        const val CFG = "jpc-tun-cfg"
        const val GUARD = "jpc-tun-garde"
        /** Pair de l'accès distant ObteLin réutilisé par le tunnel « secours ». */
        const val HUB_PEER = "obtelin-hub"

        /** Catégories propres au tunnel, en plus de celles reprises de SiteFilter. */
        val EXTRA = listOf(
            SiteFilter.Category(
                "vpnapps", "Applis VPN (inscription, serveurs)", "🛡",
                listOf(
                    "windscribe.com", "*.windscribe.com",
                    "protonvpn.com", "*.protonvpn.com",
                    "proton.me", "*.proton.me",
                    "nordvpn.com", "*.nordvpn.com",
                    "expressvpn.com", "*.expressvpn.com",
                    "surfshark.com", "*.surfshark.com",
                    "psiphon.ca", "*.psiphon.ca",
                ),
            ),
            SiteFilter.Category(
                "telegram", "Telegram", "✈",
                listOf("telegram.org", "*.telegram.org", "t.me", "*.t.me"),
            ),
            SiteFilter.Category(
                "ai", "ChatGPT & IA", "🤖",
                listOf("openai.com", "*.openai.com", "chatgpt.com", "*.chatgpt.com"),
            ),
            SiteFilter.Category(
                "github", "GitHub & développeurs", "🐙",
                listOf(
                    "github.com", "*.github.com",
                    "githubusercontent.com", "*.githubusercontent.com",
                    "githubassets.com", "*.githubassets.com",
                    "github.io", "*.github.io",
                    "ghcr.io",
                ),
            ),
        )

        /** Lit une conf WireGuard (.conf), clé privée comprise. */
        fun parse(text: String): WgConf {
            // The section name is lowercased, and lines outside [Interface] or [Peer] are ignored.
            var section = ""
            val ifc = LinkedHashMap<String, String>()
            val peer = LinkedHashMap<String, String>()
            // Text after '#' is dropped and blank lines are skipped before any parsing.
            text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotBlank() }.forEach { line ->
                if (line.startsWith("[")) { section = line.trim('[', ']').lowercase(); return@forEach }
                if (line.contains('=')) {
                    val k = line.substringBefore('=').trim().lowercase()
                    // Splitting at the first '=' keeps a key's base64 '=' padding in the value.
                    val v = line.substringAfter('=').trim()
                    when (section) {
                        "interface" -> ifc[k] = v
                        "peer" -> if (k !in peer) peer[k] = v   // la première valeur l'emporte
                    }
                }
            }
            // error() throws IllegalStateException, while the require checks below throw
            // IllegalArgumentException.
            val privateKey = ifc["privatekey"] ?: error("PrivateKey absente de [Interface]")
            val publicKey = peer["publickey"] ?: error("PublicKey absente de [Peer]")
            // A key must be 42 or 43 base64 characters followed by one '='.
            require(KEY.matches(privateKey) && KEY.matches(publicKey)) { "clé WireGuard invalide" }
            val ep = peer["endpoint"] ?: error("Endpoint absent de [Peer]")
            // IPv6 entre crochets : [2001:db8::1]:51820
            val host = if (ep.startsWith("[")) ep.substringAfter('[').substringBefore(']') else ep.substringBeforeLast(':')
            // An endpoint with no ':' makes the whole string the port text, which fails
            // toIntOrNull and raises an error.
            val port = ep.substringAfterLast(':').toIntOrNull() ?: error("port de l'Endpoint invalide")
            val addrs = (ifc["address"] ?: "").split(',').map { it.trim() }.filter { it.isNotBlank() }
            // Une adresse IPv4 est requise.
            require(addrs.any { it.contains('.') }) { "adresse IPv4 absente de [Interface]" }
            return WgConf(
                privateKey = privateKey,
                addresses = addrs,
                // DNS = peut contenir des noms : on ne garde que les IPv4.
                dns = (ifc["dns"] ?: "").split(',').map { it.trim() }
                    .filter { it.matches(Regex("""^\d+\.\d+\.\d+\.\d+$""")) },
                publicKey = publicKey,
                presharedKey = peer["presharedkey"]?.takeIf { KEY.matches(it) },
                endpointHost = host,
                endpointPort = port,
                mtu = ifc["mtu"]?.toIntOrNull(),
            )
        }

        private val KEY = Regex("""^[A-Za-z0-9+/]{42,43}=$""")

        /** Marqueur relu par status() ; la clé privée n'y figure pas. */
        fun encodeCfg(s: TunnelSpec, hub: Hub? = null): String {
            val what = s.what.name
            // Categories are sorted, so the same set always gives the same marker text.
            val cats = s.categories.sorted().joinToString(",")
            val scopes = s.scopes.joinToString(",")
            val fb = if (s.fallback) "1" else "0"
            val ep = s.conf.endpointHost
            val port = s.conf.endpointPort
            // Côté secours : interface du hub et allowed-address d'origine (restauré au retrait).
            val hubPart = if (hub != null)
                "|via=hub|hub=${hub.iface}|orig=${hub.allowed.replace(',', ';')}" else ""
            // For example: "what=SITES|cats=a,b|scopes=|fallback=1|ep=host:51820". status reads
            // ep= back as "host:51820". In hub mode the port is 0.
            return "what=$what|cats=$cats|scopes=$scopes|fallback=$fb|ep=$ep:$port$hubPart"
        }

        /** Garde du tunnel local. */
        val GUARD_SCRIPT = guardScript(TAG)

        // Finds the peer by peerComment. Only a handshake of type time under 00:03:00 counts as
        // ok, so a peer with no handshake counts as silent. The route with the exact comment TAG
        // is enabled when ok and disabled otherwise, and only a change of state is logged. Kotlin
        // would expand a literal $ as a template, so "¤" stands in for it and is replaced at the
        // end, while $peerComment and $TAG are expanded on purpose.
        fun guardScript(peerComment: String) =
            // Handshake de moins de 3 min : route réactivée ; sinon route coupée.
            // « ¤ » est remplacé par « $ » (variables RouterOS).
            (":local p [/interface wireguard peers find where comment=\"$peerComment\"]; " +
                ":if ([:len ¤p] > 0) do={:local hs [/interface wireguard peers get ¤p last-handshake]; " +
                ":local ok false; " +
                ":if ([:typeof ¤hs] = \"time\") do={:if (¤hs < 00:03:00) do={:set ok true}}; " +
                ":local r [/ip route find where comment=\"$TAG\"]; " +
                ":if ([:len ¤r] > 0) do={:local was [/ip route get ¤r disabled]; " +
                ":if (¤ok) do={:if (¤was) do={/ip route enable ¤r; :log info \"jpc-tun: tunnel revenu\"}} else={" +
                ":if (!¤was) do={/ip route disable ¤r; :log warning \"jpc-tun: tunnel muet, trafic repasse par la connexion normale\"}}}}")
                .replace("¤", "$")
    }
}
