/*
 * Installs, reports on and removes a WireGuard tunnel on a RouterOS 7 router through RouterOps, so
 * that selected sites or all traffic from the LAN leaves through the tunnel. apply() reads a
 * WgConf from parse() inside a TunnelSpec. It first calls remove(), then adds the interface, peer,
 * addresses, a dedicated routing table, NAT, address lists, DNS forwarding entries, mangle marks,
 * the guard script with its scheduler, and a settings script. Every object it creates carries a
 * comment starting with TAG. remove() and status() find them again by that comment, and status()
 * rebuilds the user's choices by reading the settings string that encodeCfg() produced.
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
 * TUNNEL INTELLIGENT — les sites choisis (ou tout le trafic) partent par un tunnel
 * WireGuard posé sur le routeur, le reste garde la connexion normale.
 *
 *  · une interface WireGuard (coordonnées lues dans un .conf),
 *  · une table de routage dédiée dont la route par défaut va dans le tunnel,
 *  · seuls les flux marqués (mangle) entrent dans cette table,
 *  · avec « secours », une route de distance supérieure passe par la passerelle
 *    principale du routeur,
 *  · un gardien planifié (30 s) regarde le dernier handshake : tunnel muet depuis
 *    plus de 3 min → la route du tunnel est désactivée, puis réactivée dès que le
 *    handshake reprend.
 */
class SmartTunnel(private val ops: RouterOps) {

    /**
     * The names for the interface, routing table, address lists and scripts share the TAG prefix,
     * so remove() catches all of them by comment or name.
     */
    companion object {
        const val TAG = "jpc-tun"
        const val IFACE = "jpc-tun"
        const val TABLE = "jpc-tun"
        const val DST = "jpc-tun-dst"
        const val LOCAL = "jpc-tun-local"
        const val CFG = "jpc-tun-cfg"
        const val GUARD = "jpc-tun-garde"

        /** Hôtes de support, mis dans la liste locale : jamais envoyés dans le tunnel. */
        val OBTELIN_HOSTS = listOf("remote.vendor.example", "vendor.example")

        /**
         * Accepts a base64 key of 42 or 43 characters followed by one '=', which is the shape of a
         * 32-byte WireGuard key; anything else is rejected.
         */
        private val KEY = Regex("^[A-Za-z0-9+/]{42,43}=$")

        /** Le gardien vit sur le routeur : il regarde le handshake et (dés)active la route. */
        val GUARD_SCRIPT = """
            :local p [/interface wireguard peers find where comment="$TAG"]; :if ([:len ${'$'}p] > 0) do={:local hs [/interface wireguard peers get ${'$'}p last-handshake]; :local ok false; :if ([:typeof ${'$'}hs] = "time") do={:if (${'$'}hs < 00:03:00) do={:set ok true}}; :local r [/ip route find where comment="$TAG"]; :if ([:len ${'$'}r] > 0) do={:local was [/ip route get ${'$'}r disabled]; :if (${'$'}ok) do={:if (${'$'}was) do={/ip route enable ${'$'}r; :log info "$TAG: tunnel revenu"}} else={:if (!${'$'}was) do={/ip route disable ${'$'}r; :log warning "$TAG: tunnel muet, trafic repasse par la connexion normale"}}}}
        """.trimIndent()

        /** Catégories propres au tunnel, en plus de celles reprises de SiteFilter. */
        val EXTRA = listOf(
            SiteFilter.Category("vpnapps", "Applis VPN (inscription, serveurs)", "🛡", listOf(
                "windscribe.com", "*.windscribe.com", "protonvpn.com", "*.protonvpn.com",
                "proton.me", "*.proton.me", "nordvpn.com", "*.nordvpn.com",
                "expressvpn.com", "*.expressvpn.com", "surfshark.com", "*.surfshark.com",
                "psiphon.ca", "*.psiphon.ca"
            )),
            SiteFilter.Category("telegram", "Telegram", "✈", listOf(
                "telegram.org", "*.telegram.org", "t.me", "*.t.me"
            )),
            SiteFilter.Category("ai", "ChatGPT & IA", "🤖", listOf(
                "openai.com", "*.openai.com", "chatgpt.com", "*.chatgpt.com"
            ))
        )

        /** Catégories proposées : une sélection de SiteFilter, plus EXTRA. */
        val CATEGORIES: List<SiteFilter.Category>
            get() = SiteFilter.CATEGORIES.filter {
                // Only these ids from SiteFilter are offered. The getter rebuilds the list on
                // every access.
                it.id in setOf("tiktok", "youtube", "facebook", "instagram",
                    "whatsapp", "netflix")
            } + EXTRA

        /**
         * Returns null for an unknown id, so callers such as domains() and the apply() summary
         * drop such ids silently.
         */
        fun category(id: String) = CATEGORIES.firstOrNull { it.id == id }

        /** Hôtes nus (sans joker) des catégories cochées, dédoublonnés. */
        fun domains(ids: Set<String>): List<String> =
            ids.mapNotNull { category(it) }
                .flatMap { it.hosts }
                .map { it.removePrefix("*.") }
                .distinct()

        /**
         * Lecture stricte d'un .conf WireGuard. Échec net si quelque chose manque.
         */
        fun parse(text: String): WgConf {
            // Holds the lowercased name of the current [section]. Key=value lines outside
            // [Interface] or [Peer] are ignored.
            var section = ""
            val iface = LinkedHashMap<String, String>()
            val peer = LinkedHashMap<String, String>()
            // Anything after '#' is stripped before trimming. Base64 keys never contain '#', so
            // this cannot cut a key short.
            text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotBlank() }
                .forEach { l ->
                    if (l.startsWith("[")) { section = l.trim('[', ']').lowercase(); return@forEach }
                    // Keys are lowercased for lookup, while values keep their case because keys
                    // are case-sensitive base64.
                    if ('=' !in l) return@forEach
                    val k = l.substringBefore('=').trim().lowercase()
                    val v = l.substringAfter('=').trim()
                    when (section) {
                        "interface" -> iface[k] = v
                        "peer" -> if (k !in peer) peer[k] = v // 1er pair : un seul tunnel
                    }
                }
            // Private key, public key and endpoint are mandatory, and a missing one throws. Both
            // keys must also match KEY.
            val pk = iface["privatekey"] ?: error("PrivateKey absente de [Interface]")
            val pub = peer["publickey"] ?: error("PublicKey absente de [Peer]")
            require(KEY.matches(pk) && KEY.matches(pub)) { "clé WireGuard invalide" }
            val ep = peer["endpoint"] ?: error("Endpoint absent de [Peer]")
            // The host is the text between brackets for IPv6 and everything before the last ':'
            // otherwise. For example, "[2001:db8::1]:51820" gives host "2001:db8::1" and port
            // 51820, and "vpn.example.net:51820" gives "vpn.example.net".
            val host = if (ep.startsWith("[")) ep.substringAfter('[').substringBefore(']')
                       else ep.substringBeforeLast(':')
            val port = ep.substringAfterLast(':').toIntOrNull() ?: error("port de l'Endpoint invalide")
            // At least one address must contain a '.', because apply() only installs the IPv4
            // addresses.
            val addrs = (iface["address"] ?: "").split(',').map { it.trim() }.filter { it.isNotBlank() }
            require(addrs.any { '.' in it }) { "adresse IPv4 absente de [Interface]" }
            // Only dotted-quad DNS entries are kept, so IPv6 resolvers and blanks are dropped.
            val dns = (iface["dns"] ?: "").split(',').map { it.trim() }
                .filter { it.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$")) }
            // A preshared key that does not match KEY is dropped silently instead of failing the
            // parse.
            val psk = peer["presharedkey"]?.takeIf { KEY.matches(it) }
            return WgConf(pk, addrs, dns, pub, psk, host, port, iface["mtu"]?.toIntOrNull())
        }

        /**
         * Produces the "k=v|k=v" string that status() reads back with kv(). Categories are sorted,
         * so the same selection always encodes the same way, for example "cats=ai,telegram".
         */
        fun encodeCfg(s: TunnelSpec): String =
            "what=${s.what.name}|cats=${s.categories.sorted().joinToString(",")}|" +
                "scopes=${s.scopes.joinToString(",")}|fallback=${if (s.fallback) 1 else 0}|" +
                "ep=${s.conf.endpointHost}:${s.conf.endpointPort}"
    }

    /**
     * Reads the current state only from router objects found by TAG or by name. If nothing is
     * installed, every field falls back to its empty value.
     */
    suspend fun status(): TunnelStatus {
        val wg = rows(ops, "/interface/wireguard").firstOrNull { it["name"] == TAG }
        val peer = rows(ops, "/interface/wireguard/peers").firstOrNull { it["comment"] == TAG }
        // The settings script's source is the encodeCfg() string. It is empty when no settings
        // script exists.
        val cfg = rows(ops, "/system/script").firstOrNull { it["name"] == CFG }?.get("source").orEmpty()
        val route = rows(ops, "/ip/route").firstOrNull { it["comment"] == TAG }
        // With no settings script, fallback reads as true, because an empty value is not "0". The
        // endpoint then comes from the peer and shows as ":" when there is no peer either.
        return TunnelStatus(
            installed = wg != null,
            endpoint = cfg.kv("ep").ifBlank {
                "${peer?.get("endpoint-address").orEmpty()}:${peer?.get("endpoint-port").orEmpty()}"
            },
            handshakeSec = peer?.get("last-handshake")?.let { VpnService.handshakeSeconds(it) },
            rxBytes = peer?.get("rx")?.toLongOrNull() ?: 0L,
            txBytes = peer?.get("tx")?.toLongOrNull() ?: 0L,
            active = route != null && route["disabled"] !in setOf("true", "yes"),
            what = cfg.kv("what").let { w -> TunnelWhat.entries.firstOrNull { it.name == w } },
            categories = cfg.kv("cats").split(',').filter { it.isNotBlank() }.toSet(),
            scopes = cfg.kv("scopes").split(',').filter { it.isNotBlank() },
            fallback = cfg.kv("fallback") != "0",
        )
    }

    /** Installe (ou remplace) le tunnel : une installation précédente est retirée
     *  d'abord. Retourne un résumé pour l'UI. */
    suspend fun apply(s: TunnelSpec): String {
        // The version check and the category check run before remove(). If validation fails, an
        // existing tunnel stays in place.
        val ver = rows(ops, "/system/resource").firstOrNull()?.get("version").orEmpty()
        val (major, _) = rosVersion(ver)
        require(major >= 7) { "le tunnel intelligent demande RouterOS 7 (WireGuard) ; ce routeur est en $ver" }
        require(s.what == TunnelWhat.ALL || s.categories.isNotEmpty()) { "choisissez au moins un site à faire passer par le tunnel" }
        remove()
        val c = s.conf
        val sides = sides(ops)

        // La route par défaut principale du routeur (pour la route de secours).
        val routes = rows(ops, "/ip/route")
        val mainGw = routes.firstOrNull { it["dst-address"] == "0.0.0.0/0" &&
            it["active"] == "true" && (it["routing-table"] == null || it["routing-table"] == "main") }
            ?.let { (it["immediate-gw"] ?: it["gateway"] ?: "").substringBefore('%') }.orEmpty()

        // — le tunnel lui-même —
        ops.add("/interface/wireguard", mapOf("name" to IFACE,
            "private-key" to c.privateKey,
            "listen-port" to (30000 + c.publicKey.hashCode().mod(20000)).toString(),
            "mtu" to (c.mtu ?: 1380).coerceIn(1280, 1420).toString(),
            "comment" to TAG)).getOrThrow()
        ops.add("/interface/wireguard/peers", buildMap {
            put("interface", IFACE); put("public-key", c.publicKey)
            put("endpoint-address", c.endpointHost); put("endpoint-port", c.endpointPort.toString())
            put("allowed-address", "0.0.0.0/0")
            put("persistent-keepalive", "25s") // garde le tunnel vivant derrière un NAT
            put("comment", TAG)
            c.presharedKey?.let { put("preshared-key", it) }
        }).getOrThrow()
        c.addresses.filter { '.' in it }.forEach {
            ops.add("/ip/address", mapOf("address" to (if ('/' in it) it else "$it/32"),
                "interface" to IFACE, "comment" to TAG)).getOrThrow()
        }

        // — la table dédiée : sa route par défaut entre dans le tunnel (activée par le gardien) —
        ops.add("/routing/table", mapOf("name" to TABLE, "fib" to "", "comment" to TAG)).getOrThrow()
        // The tunnel route starts disabled, and only the guard enables it once a recent handshake
        // is seen. Its distance of 1 beats the backup route's 20, so the backup route carries
        // traffic only while the guard keeps the tunnel route disabled.
        ops.add("/ip/route", mapOf("dst-address" to "0.0.0.0/0", "gateway" to IFACE,
            "routing-table" to TABLE, "distance" to "1", "comment" to TAG, "disabled" to "yes")).getOrThrow()
        // Without a backup route, the table has no default route while the tunnel is disabled, so
        // marked traffic is cut instead of leaving through the normal connection.
        if (s.fallback && mainGw.isNotBlank())
            ops.add("/ip/route", mapOf("dst-address" to "0.0.0.0/0", "gateway" to mainGw,
                "routing-table" to TABLE, "distance" to "20", "comment" to "jpc-tun:secours")).getOrThrow()

        // — NAT : masquerade en sortie du tunnel, placé avant le premier srcnat existant —
        val topNat = rows(ops, "/ip/firewall/nat").firstOrNull { it["dynamic"] != "true" && it["chain"] == "srcnat" }?.get(".id")
        // Placing the rule before the first static srcnat rule lets the tunnel masquerade win over
        // existing masquerade rules. With no static srcnat rule, it is simply appended.
        val natAdd = mapOf("chain" to "srcnat", "out-interface" to IFACE, "action" to "masquerade", "comment" to TAG) +
            (topNat?.let { mapOf("place-before" to it) } ?: emptyMap())
        ops.add("/ip/firewall/nat", natAdd).getOrThrow()

        // Destinations locales, jamais envoyées dans le tunnel.
        listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "100.64.0.0/10",
               "169.254.0.0/16", "224.0.0.0/4").forEach {
            ops.add("/ip/firewall/address-list", mapOf("list" to LOCAL, "address" to it, "comment" to TAG)).getOrThrow()
        }
        // Unlike the other adds, these results are not checked, so a refused entry does not stop
        // the installation.
        OBTELIN_HOSTS.forEach {
            ops.add("/ip/firewall/address-list", mapOf("list" to LOCAL, "address" to it, "comment" to TAG))
        }
        val vpnDns = if (s.fallback) null else c.dns.firstOrNull()
        val dnsVia = vpnDns ?: "1.1.1.1"
        if (s.what == TunnelWhat.SITES) {
            // Each bare domain gets a FWD entry with match-subdomain, so resolving "openai.com" or
            // any of its subdomains fills the DST address list with the answer.
            domains(s.categories).forEach { dom ->
                // si l'entrée DNS FWD est refusée, le domaine va directement dans la liste
                val res = ops.add("/ip/dns/static", mapOf("name" to dom, "type" to "FWD",
                    "forward-to" to dnsVia, "match-subdomain" to "yes", "address-list" to DST,
                    "comment" to TAG))
                // If the FWD entry is refused, the domain name itself goes into DST.
                if (res.isFailure)
                    ops.add("/ip/firewall/address-list", mapOf("list" to DST,
                        "address" to dom, "comment" to TAG)).getOrThrow()
            }
        }

        // — le marquage : une règle par périmètre (vide = toute la maison), avec
        //   hotspot=auth si un hotspot existe sur le routeur.
        val hotspotActive = rows(ops, "/ip/hotspot").isNotEmpty()
        // If ensureLists fails, installation carries on anyway, still using sides.lanList.
        runCatching { ensureLists(ops, sides) }
        val mangle = rows(ops, "/ip/firewall/mangle")
        // Every insert() goes before the same first static rule, so the new rules stay in the
        // order they were added and all sit above the existing rules. If there is no static rule,
        // they are appended at the end.
        val top = mangle.firstOrNull { it["dynamic"] != "true" }?.get(".id")
        fun insert(row: Map<String, String>) {
            ops.add("/ip/firewall/mangle", row + (top?.let { mapOf("place-before" to it) } ?: emptyMap())).getOrThrow()
        }
        // An empty scope list gives one rule without src-address-list, which covers every LAN
        // client. Two scopes give two marking rules, one per source address list.
        for (sc in s.scopes.ifEmpty { listOf("") }) {
            insert(buildMap {
                // Only new, unmarked connections are marked, so connections already marked by
                // other rules keep their mark.
                put("chain", "prerouting"); put("connection-state", "new"); put("connection-mark", "no-mark")
                put("in-interface-list", sides.lanList)
                // In SITES mode only DST destinations are marked. In ALL mode every destination
                // except the private, link-local and multicast ranges in LOCAL is marked.
                put("dst-address-list", if (s.what == TunnelWhat.SITES) DST else "!$LOCAL")
                if (sc.isNotBlank()) put("src-address-list", sc)
                if (hotspotActive) put("hotspot", "auth")
                put("action", "mark-connection"); put("new-connection-mark", TAG)
                put("passthrough", "yes"); put("comment", TAG)
            })
        }
        // les connexions marquées prennent la table du tunnel
        insert(mapOf("chain" to "prerouting", "connection-mark" to TAG, "in-interface-list" to sides.lanList,
            "action" to "mark-routing", "new-routing-mark" to TABLE, "passthrough" to "no", "comment" to TAG))
        // sans secours, les requêtes DNS du routeur vers le DNS du VPN passent aussi par le tunnel
        if (vpnDns != null)
            // This output rule exists only without backup: the router's own UDP/53 queries to the
            // VPN's DNS then follow the tunnel table like the tunneled traffic.
            insert(mapOf("chain" to "output", "dst-address" to dnsVia, "protocol" to "udp", "dst-port" to "53",
                "action" to "mark-routing", "new-routing-mark" to TABLE, "passthrough" to "no", "comment" to TAG))

        // — les flux tunnelés sont acceptés avant la règle fasttrack, s'il y en a une —
        val filters = rows(ops, "/ip/firewall/filter")
        // The accept rule goes before the first enabled static fasttrack rule, so established
        // tunnel connections are accepted before they can be fasttracked. Without such a rule,
        // nothing is added.
        val fast = filters.firstOrNull { it["action"] == "fasttrack-connection" &&
            it["disabled"] != "true" && it["dynamic"] != "true" }?.get(".id")
        fast?.let {
        ops.add("/ip/firewall/filter", mapOf("chain" to "forward", "connection-mark" to TAG,
            "connection-state" to "established,related", "action" to "accept",
            "comment" to TAG, "place-before" to it)).getOrThrow()
        }

        runCatching { NetBoost(ops).fixMss() }   // un échec n'empêche pas l'installation

        // — le gardien : script + planificateur toutes les 30 s —
        ops.add("/system/script", mapOf("name" to GUARD, "source" to GUARD_SCRIPT,
            "policy" to "read,write,test", "comment" to TAG)).getOrThrow()
        // The scheduler runs the guard at startup and every 30 s. With the 3-minute handshake
        // threshold in the script, a silent tunnel is switched off within about 30 s after that
        // threshold is crossed.
        ops.add("/system/scheduler", mapOf("name" to GUARD, "interval" to "30s",
            "start-time" to "startup", "on-event" to "/system script run $GUARD",
            "policy" to "read,write,test", "comment" to TAG)).getOrThrow()
        // — réglages, relus par status() —
        ops.add("/system/script", mapOf("name" to CFG, "source" to encodeCfg(s),
            "comment" to "$TAG : réglages du tunnel intelligent")).getOrThrow()

        // Labels of unknown category ids are dropped from the summary.
        val target = if (s.what == TunnelWhat.ALL) "tout le trafic"
                     else s.categories.mapNotNull { category(it)?.label }.joinToString(", ")
        return "tunnel installé vers ${c.endpointHost} : $target" +
            (if (s.scopes.isNotEmpty()) " (${s.scopes.size} forfait(s)/compte(s))" else " pour tout le monde") +
            (if (s.fallback) " · secours automatique par la connexion normale"
             else " · coupure si le tunnel tombe")
    }

    /** Retire tout ce que le tunnel a posé. */
    suspend fun remove(): String {
        // The prefix match also catches the backup route and the settings script, whose comments
        // only begin with TAG.
        fun mine(r: Map<String, String>) = (r["comment"] ?: "").startsWith(TAG)

        // ordre : les règles d'abord, l'interface WireGuard en dernier
        val zones = listOf("/ip/firewall/mangle", "/ip/firewall/filter", "/ip/firewall/nat",
            "/ip/firewall/address-list", "/ip/dns/static", "/ip/route", "/ip/address",
            "/system/scheduler", "/system/script", "/interface/wireguard/peers",
            "/routing/table", "/interface/wireguard")
        // The zones are swept in the listed order, and each ops.remove result is ignored. An
        // object that fails to go away therefore does not stop the rest of the cleanup.
        for (zone in zones) {
            // Scripts and the interface are also matched by name, so objects whose comment was
            // changed are still removed.
            val targets = rows(ops, zone).filter {
                mine(it) || (zone == "/system/script" && it["name"] in setOf(CFG, GUARD)) ||
                    (zone == "/interface/wireguard" && it["name"] == IFACE)
            }
            for (r in targets) r[".id"]?.let { ops.remove(zone, it) }
        }
        return "tunnel intelligent retiré"
    }

    /** Force un passage du gardien maintenant. */
    suspend fun checkNow() {
        // Returns quietly when the guard script is absent, for example when no tunnel is
        // installed.
        val id = rows(ops, "/system/script").firstOrNull { it["name"] == GUARD }?.get(".id") ?: return
        ops.run("/system/script/run", mapOf(".id" to id))
    }

    // valeur de « k » dans la chaîne « k=v|k=v » du script de réglages
    private fun String.kv(k: String) = split('|').firstOrNull { it.startsWith("$k=") }?.substringAfter('=').orEmpty()
}
