/*
 * Reads a RouterOS router through RouterOps to diagnose the Internet link, and writes the queue,
 * mangle and DNS settings that the diagnosis offers as fixes. examine() classifies the access type
 * and gathers the MSS, DNS, firewall-blocking, booster and latency checks into a NetDiagnosis;
 * some checks carry a fixId that matches a fix method here. probe() and interpret() test from the
 * router whether sites are reachable and turn the results into advice. Most paths read the
 * RouterOS major version, which picks CAKE or PCQ queue types and the ROS 6 or ROS 7 syntax.
 * Everything the booster adds can be found later by its jpc-boost comment or name prefix, which is
 * how status() and removeBoost() locate it.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.data.security.rosVersion
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import kotlinx.datetime.Clock

/**
 * Composant « Boost réseau » : diagnostic et réglages du routeur.
 *
 *  - Examen : type d'accès détecté (Starlink/CGNAT/IP publique/privée), latence,
 *    MSS, DNS, règles bloquantes du routeur, booster actif.
 *  - Correctifs ciblés : MSS clamp (règle mangle jpc-boost:mss), profil DNS
 *    partagé par tout le réseau et DNS chiffré (DoH).
 *  - Booster trafic : `/queue/type` CAKE (ROS 7) ou PCQ (ROS 6) + `/queue/tree`
 *    sur le WAN et le réseau local → latence maîtrisée sous charge, partage
 *    équitable entre clients.
 *
 * Toutes les commandes passent par [RouterOps], repérées par le commentaire
 * `jpc-boost`/`jpc-boost:mss`. Le retrait passe par [removeBoost].
 */
class NetBoost(private val ops: RouterOps) {

    /**
     * Takes the version field of the first /system/resource row, or an empty string when the
     * router returns no row; rosVersion() parses it into a major number.
     */
    private suspend fun version(): String =
        ops.rows("/system/resource").firstOrNull()?.get("version").orEmpty()

    // ── Diagnostic ──────────────────────────────────────────────────────────

    suspend fun examine(): NetDiagnosis {
        // The major version is read once and reused: 7 or above means CAKE is available and the
        // DoH suggestion is offered.
        val ver = version()
        val major = rosVersion(ver).first
        val cake = major >= 7
        // s.wan and s.lan are interface-name lists; every lookup below keeps only rows whose
        // interface is in s.wan.
        val s = ops.sides()
        val wanIp = ops.rows("/ip/address").filter { it["disabled"] != "true" }
            .firstOrNull { it["interface"] in s.wan }
            ?.get("address")?.substringBefore('/').orEmpty()
        val defaultGw = ops.rows("/ip/route")
            .firstOrNull { it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" }
            ?.let { (it["immediate-gw"] ?: it["gateway"]).orEmpty().substringBefore('%') }
            .orEmpty()
        // The DHCP client's gateway on a WAN interface is a second source, used when the default
        // route gives nothing.
        val dhcpGw = ops.rows("/ip/dhcp-client")
            .firstOrNull { it["interface"] in s.wan }?.get("gateway").orEmpty()
        // The order of the branches matters. An empty WAN address gives UNKNOWN. The Starlink
        // gateway test runs before the CGNAT test, so a Starlink link is never reported as plain
        // CGNAT. The RFC 1918 ranges (10/8, 172.16–172.31, 192.168/16) come next, and any other
        // address counts as public.
        val isp = when {
            wanIp.isBlank() -> Isp.UNKNOWN
            dhcpGw == "100.64.0.1" || defaultGw.startsWith("100.64.0.1") -> Isp.STARLINK
            VpnService.cgnatIp(wanIp) -> Isp.CGNAT
            wanIp.startsWith("192.168.") || wanIp.startsWith("10.") ||
                Regex("""^172\.(1[6-9]|2\d|3[01])\.""").containsMatchIn(wanIp) -> Isp.PRIVATE
            else -> Isp.PUBLIC
        }
        // Latency is measured before the checks are built; a null result only means the ping check
        // is left out at the end.
        val lat = latency()
        val checks = mutableListOf<NetCheck>()

        // MSS (taille des paquets), souvent en cause sur Starlink et en PPPoE.
        val mangle = ops.rows("/ip/firewall/mangle")
        // Any enabled change-mss rule counts, whether or not it carries the jpc-boost:mss comment,
        // so a clamp the user added by hand is accepted too.
        val mssRule = mangle.any { it["action"] == "change-mss" && it["disabled"] != "true" }
        // A missing clamp is rated BAD on Starlink or CGNAT and WARN on every other access type.
        checks += if (mssRule) NetCheck("mss", "Taille des paquets (MSS) ajustée", CheckState.OK,
            "Les envois de vidéos et les VPN ne restent pas bloqués à cause de la taille des paquets.")
        else NetCheck("mss", "Taille des paquets (MSS) non ajustée",
            if (isp == Isp.STARLINK || isp == Isp.CGNAT) CheckState.BAD else CheckState.WARN,
            "Cause fréquente sur Starlink et en PPPoE : TikTok qui ne publie pas, VPN qui se " +
                "connecte puis n'affiche rien, pages à moitié chargées.", fixId = "mss")

        // DNS partagé (cache + serveurs + DoH facultatif ROS 7).
        val dns = ops.rows("/ip/dns").firstOrNull().orEmpty()
        // The first run of digits in cache-size is used, so "2048KiB" reads as 2048. A missing
        // value reads as 0, which falls into the small-cache warning.
        val cacheKb = Regex("""(\d+)""").find(dns["cache-size"].orEmpty())
            ?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        // Static and dynamic servers are joined into one list, and blank entries left by empty
        // fields are dropped.
        val servers = ((dns["servers"] ?: "") + "," + (dns["dynamic-servers"] ?: ""))
            .split(',').filter { it.isNotBlank() }
        // Any non-blank use-doh-server value counts as DoH being active.
        val hasDoh = dns["use-doh-server"].orEmpty().isNotBlank()
        // An empty server list only counts as BAD when DoH is also off. The cache-size warning
        // below 4096 is checked after that, so a router with no server and a small cache gets only
        // the BAD result.
        checks += when {
            servers.isEmpty() && !hasDoh -> NetCheck("dns", "Aucun serveur DNS", CheckState.BAD,
                "Les sites ne s'ouvrent pas par leur nom.", fixId = "dns")
            cacheKb < 4096 -> NetCheck("dns", "Cache DNS petit ($cacheKb Ko)", CheckState.WARN,
                "Un cache plus grand rend l'ouverture des sites plus rapide pour tous les clients.",
                fixId = "dns")
            else -> NetCheck("dns",
                "DNS : " + servers.take(3).joinToString(", ").ifBlank { "DoH" },
                CheckState.OK,
                "Cache ${cacheKb} Ko" + (if (hasDoh) " · DNS chiffré (DoH) actif" else ""))
        }
        // The DoH suggestion is only added on ROS 7 (the cake flag) and only when DoH is not
        // already set.
        if (!hasDoh && cake) checks += NetCheck("doh", "DNS non chiffré", CheckState.INFO,
            "Si certains sites sont bloqués par le DNS du fournisseur ou du pays, le DNS chiffré " +
                "(DoH) les rend à nouveau joignables.", fixId = "doh")

        // Le routeur n'a-t-il pas une règle qui bloque déjà ?
        val own = blockingRules()
        // The "own" check carries the matching rules, so the user interface can hand them to
        // disableRule().
        checks += if (own.isEmpty())
            NetCheck("own", "Le routeur ne bloque ni TikTok ni les VPN", CheckState.OK,
                "Aucune règle du pare-feu ne vise ces sites ou les ports des VPN.")
        else
            NetCheck("own", "${own.size} règle(s) du routeur bloquent des sites ou des VPN",
                CheckState.WARN,
                "Avant d'accuser le fournisseur : ces règles du routeur lui-même peuvent " +
                    "expliquer le blocage.", fixId = "own", rules = own)

        // This check is only informative; it is added for Starlink and CGNAT links and has no
        // fixId.
        if (isp == Isp.STARLINK || isp == Isp.CGNAT) checks += NetCheck("cgnat",
            "Adresse partagée (CGNAT)", CheckState.INFO,
            "Les VPN qui ATTENDENT une connexion entrante (serveur L2TP, redirection de port) ne " +
                "marchent pas ; les VPN sortants (WireGuard, applis VPN) oui. Le tunnel " +
                "intelligent passe par une connexion sortante.")

        // status() looks for queue trees commented jpc-boost; the missing-booster rating is BAD
        // only on Starlink.
        val boostState = status()
        checks += if (boostState.active) NetCheck("boost",
            "Booster actif (${boostState.kind})", CheckState.OK,
            "Latence maîtrisée même quand quelqu'un télécharge, partage équitable entre clients.")
        else NetCheck("boost", "Pas de protection contre la saturation",
            if (isp == Isp.STARLINK) CheckState.BAD else CheckState.WARN,
            "Dès qu'un client télécharge, la latence explose et tout le monde rame (très marqué " +
                "sur Starlink). Le booster règle ça.", fixId = "boost")

        // Latence mesurée depuis le routeur.
        lat?.let { checks += NetCheck("ping", "Latence vers Internet : $it ms",
            if (it > 150) CheckState.WARN else CheckState.OK,
            if (it > 150) "Latence élevée au repos : vérifiez l'antenne (obstructions) ou la ligne."
            else "Latence normale au repos.") }

        // The reported gateway falls back to the DHCP client's gateway when no active default
        // route was found.
        return NetDiagnosis(isp, wanIp, defaultGw.ifBlank { dhcpGw }, s.wan, cake, ver, lat, checks)
    }

    /** Latence mesurée DEPUIS le routeur (4 pings vers 1.1.1.1), null en cas d'échec. */
    suspend fun latency(): Long? = runCatching {
        // getOrThrow turns a failed call into an exception; the outer runCatching then makes the
        // whole result null.
        val rows = ops.call("/ping", mapOf("address" to "1.1.1.1", "count" to "4")).getOrThrow()
        // The last row that has avg-rtt (the summary row) is preferred. Failing that, each reply's
        // time is averaged; for example, 10 ms and 13 ms give 11.5, which is truncated to 11. No
        // usable value gives null.
        rows.lastOrNull { it["avg-rtt"] != null }?.get("avg-rtt")?.let { pingMs(it) }
            ?: rows.mapNotNull { pingMs(it["time"]) }
                .takeIf { it.isNotEmpty() }?.average()?.toLong()
    }.getOrNull()

    // ── Blocages déclarés par le routeur lui-même ───────────────────────────

    /**
     * Règles du pare-feu que CE réseau contrôle et qui pourraient expliquer un
     * blocage : drop/reject/tarpit des ports des protocoles VPN, règles UDP
     * 443 (= QUIC), règles `content`/`layer7-protocol`/`tls-host`, protocoles
     * GRE/IPsec. Les règles commentées `jpc-flt`/`jpc-sf` sont marquées comme
     * posées par l'app.
     */
    suspend fun blockingRules(): List<BlockingRule> {
        // Both the filter and raw tables are scanned. Only enabled, non-dynamic drop, reject or
        // tarpit rules in the forward or prerouting chain are considered.
        return buildList {
            for (path in listOf("/ip/firewall/filter", "/ip/firewall/raw")) {
                for (r in ops.rows(path).filter {
                    it["disabled"] !in listOf("true", "yes") && it["dynamic"] != "true" &&
                        it["action"] in listOf("drop", "reject", "tarpit") &&
                        it["chain"] in listOf("forward", "prerouting")
                }) {
                    // dst-port may list several ports separated by commas; each one is trimmed so
                    // it can be compared with VPN_PORTS.
                    val ports = r["dst-port"].orEmpty().split(',').map { it.trim() }
                    // The first matching reason wins, checked from most specific (tls-host) to
                    // least specific (protocol). A rule that matches none of them is skipped by
                    // continue and never added.
                    val why = when {
                        r["tls-host"].orEmpty().isNotBlank() -> "site ${r["tls-host"]}"
                        r["layer7-protocol"].orEmpty().isNotBlank() ->
                            "filtre layer7 ${r["layer7-protocol"]}"
                        r["content"].orEmpty().isNotBlank() ->
                            "contenu « ${r["content"]} »"
                        // TCP 443 alone matches nothing here. UDP 443 is reported as QUIC.
                        r["protocol"] == "udp" && "443" in ports -> "QUIC (UDP 443)"
                        // 443 alone is not treated as a VPN port, but once another VPN port is
                        // present 443 is also named in the listed ports, for example "ports VPN
                        // 1194,443".
                        ports.any { it in VPN_PORTS && it != "443" } ->
                            "ports VPN " + ports.filter { it in VPN_PORTS }.joinToString(",")
                        r["protocol"] in listOf("gre", "ipsec-esp", "ipsec-ah") ->
                            "protocole ${r["protocol"]}"
                        else -> continue
                    }
                    val c = r["comment"].orEmpty()
                    // The summary adds the source address list and the comment when they exist.
                    // Rules whose comment starts with jpc-flt or jpc-sf are flagged as set up by
                    // the app.
                    add(BlockingRule(path, r[".id"].orEmpty(),
                        "$why" + (r["src-address-list"]?.let { " pour $it" } ?: "") +
                            (if (c.isNotBlank()) " — « $c »" else ""),
                        c.startsWith("jpc-flt") || c.startsWith("jpc-sf")))
                }
            }
        }
    }

    /** Désactive une règle bloquante (réversible). */
    suspend fun disableRule(r: BlockingRule): String =
        ops.set(r.path, r.id, mapOf("disabled" to "yes")).getOrThrow()
            .let { "règle désactivée : ${r.summary}" }

    // ── Le routeur peut-il joindre ces sites ? ──────────────────────────────

    /** /tool/fetch depuis le routeur, sans rien garder : ROS 7 (`output=none`),
     *  ROS 6 (`keep-result=no`). Une réponse HTTP, même en erreur, compte comme joignable. */
    suspend fun probe(targets: List<Pair<String, String>> = PROBES): List<Probe> {
        // The version decides which fetch argument keeps the router from storing the downloaded
        // body.
        val v7 = rosVersion(version()).first >= 7
        return targets.map { (name, url) ->
            val t0 = Clock.System.now().toEpochMilliseconds()
            // Certificate checking is turned off, so a TLS validation problem on the router does
            // not make a reachable site look blocked.
            val r = ops.call("/tool/fetch", buildList {
                add("url" to url); add("check-certificate" to "no")
                if (v7) add("output" to "none") else add("keep-result" to "no")
            }.toMap())
            // The time covers the whole RouterOps call, including its round trip, not just the
            // HTTP exchange.
            val ms = Clock.System.now().toEpochMilliseconds() - t0
            val err = r.exceptionOrNull()?.message.orEmpty()
            // A failure whose message contains an HTTP status such as "<404 " still means the site
            // answered. It is counted as reachable and keeps its timing.
            val http = Regex("""<[1-5]\d\d[ >]""").containsMatchIn(err)
            Probe(name, url, ok = r.isSuccess || http,
                httpMs = if (r.isSuccess || http) ms else null,
                detail = err.take(120))
        }
    }

    /**
     * The first probe is the control. When it failed, nothing else is judged, since the router
     * itself has no Internet access.
     */
    fun interpret(p: List<Probe>, own: List<BlockingRule>): String {
        val control = p.firstOrNull()
        val bad = p.drop(1).filter { !it.ok }
        // An empty probe list has no control and no failures, so it gives the all-reachable
        // message. Router rules are blamed before any upstream block is suggested.
        return when {
            control?.ok == false -> "Le routeur n'atteint pas Internet du tout : vérifiez la " +
                "connexion avant tout (onglet Diagnostic & réparation)."
            bad.isEmpty() -> "Tous les sites testés répondent depuis le routeur. Si un client " +
                "n'y accède pas, la cause est sur son appareil ou dans une règle par forfait/compte."
            own.isNotEmpty() -> "Inaccessibles : ${bad.joinToString { it.name }}. Des règles du " +
                "routeur peuvent en être la cause : vérifiez-les d'abord ci-dessus."
            else -> "Inaccessibles depuis le routeur : ${bad.joinToString { it.name }}, alors " +
                "qu'Internet fonctionne. Le blocage vient d'en amont (fournisseur ou pays) : le " +
                "DNS chiffré règle les blocages par DNS ; sinon le tunnel intelligent fait passer " +
                "ces sites par un autre chemin."
        }
    }

    /**
     * VPN_PORTS and PROBES are the defaults used by blockingRules() and probe(); PROBES must keep
     * the control site first, because interpret() relies on that order.
     */
    companion object {
        const val TAG = "jpc-boost"

        /** Ports des protocoles VPN courants. */
        val VPN_PORTS = setOf("500", "4500", "1194", "1701", "1723", "51820", "443")

        /** Sites à tester (témoin en tête). */
        val PROBES = listOf(
            "Google (témoin)" to "https://www.google.com/generate_204",
            "TikTok" to "https://www.tiktok.com/",
            "TikTok (vidéos)" to "https://www.tiktokv.com/",
            "YouTube" to "https://www.youtube.com/",
            "WhatsApp" to "https://web.whatsapp.com/",
            "Windscribe (VPN)" to "https://windscribe.com/",
            "Proton VPN" to "https://protonvpn.com/",
        )

        /** Préréglages de débits (réception, envoi) par type d'accès. */
        val STARLINK_PRESETS = listOf(
            "Starlink Standard" to (120.0 to 15.0),
            "Starlink Mini / Roam" to (60.0 to 8.0),
            "Starlink Prioritaire" to (220.0 to 25.0),
            "Fibre 50" to (50.0 to 25.0),
            "4G" to (20.0 to 5.0),
        )

        /** Durée RouterOS (ms + us) en millisecondes arrondies, null si absente. */
        fun pingMs(v: String?): Long? {
            // A blank or null input gives null, so a reply with no time is dropped by the
            // mapNotNull in latency().
            val t = v.orEmpty()
            if (t.isBlank()) return null
            val ms = Regex("""(\d+)ms""").find(t)?.groupValues?.get(1)?.toLongOrNull() ?: 0
            val us = Regex("""(\d+)us""").find(t)?.groupValues?.get(1)?.toLongOrNull() ?: 0
            // Microseconds are rounded to the nearest millisecond: "12ms600us" gives 12 +
            // 1100/1000 = 13, and "800us" gives 1. When both parts are zero or missing the result
            // is null, not 0.
            return (ms + (us + 500) / 1000).takeIf { ms != 0L || us != 0L }
        }

        /**
         * Produces the RouterOS rate text. Values of 1 or more are truncated to whole megabits
         * (102.6 gives "102M"), and values below 1 become kilobits (0.5 gives "500k").
         */
        fun rate(mbps: Double): String =
            if (mbps >= 1) "${mbps.toLong()}M" else "${(mbps * 1000).toLong()}k"
    }

    // ── Correctifs ciblés ───────────────────────────────────────────────────

    /** MSS clamp, idempotent (commentaire jpc-boost:mss). Placée avant la
     *  première règle mangle non dynamique. */
    suspend fun fixMss(): String {
        // The already-done test is the same one examine() uses, so calling this repeatedly adds
        // only one rule.
        val mangle = ops.rows("/ip/firewall/mangle")
        if (mangle.any { r -> r["action"] == "change-mss" && r["disabled"] != "true" })
            return "MSS déjà ajusté"
        val row = mapOf("chain" to "forward", "protocol" to "tcp", "tcp-flags" to "syn",
            "action" to "change-mss", "new-mss" to "clamp-to-pmtu", "passthrough" to "yes",
            "comment" to "jpc-boost:mss")
        // The clamp goes before the first non-dynamic mangle rule, so it runs ahead of the user's
        // own rules. With no such rule, it is appended at the end.
        val before = mangle.firstOrNull { it["dynamic"] != "true" }?.get(".id")
        ops.add("/ip/firewall/mangle",
            if (before != null) row + ("place-before" to before) else row).getOrThrow()
        return "taille des paquets (MSS) ajustée automatiquement"
    }

    /** Profil DNS partagé : cache 8 Mo (`8192KiB` sous ROS 7, `8192` sous ROS 6),
     *  serveurs explicites si aucun, sinon inchangés. */
    suspend fun fixDns(): String {
        // ROS 7 expects a cache size with a unit and ROS 6 expects a bare number; both stand for 8
        // MiB.
        val v7 = rosVersion(version()).first >= 7
        val dns = ops.rows("/ip/dns").firstOrNull().orEmpty()
        // Servers are only added when neither static nor dynamic ones exist; otherwise the server
        // setting is not sent at all.
        val existing = ((dns["servers"] ?: "") + "," + (dns["dynamic-servers"] ?: ""))
            .split(',').filter { it.isNotBlank() }
        val request = buildList {
            add("allow-remote-requests" to "yes")
            add("cache-size" to if (v7) "8192KiB" else "8192")
            add("cache-max-ttl" to "1d")
            // The cache size and TTL are always written, even if the router already had a larger
            // cache.
            if (existing.isEmpty()) add("servers" to "1.1.1.1,8.8.8.8")
        }
        ops.run("/ip/dns/set", request.toMap()).getOrThrow()
        return "DNS optimisé (cache 8 Mo" + (if (existing.isEmpty()) ", serveurs 1.1.1.1 et 8.8.8.8" else "") + ")"
    }

    /** DoH Cloudflare. Désactiver vide `use-doh-server`. */
    suspend fun setDoh(on: Boolean): String {
        // The DNS row is read before the branch but is only used when DoH is being turned on.
        val dns = ops.rows("/ip/dns").firstOrNull().orEmpty()
        if (!on) {
            ops.run("/ip/dns/set", mapOf("use-doh-server" to "")).getOrThrow()
            return "DNS chiffré désactivé"
        }
        // Unlike fixDns, only static servers are counted here, so a router with only dynamic
        // servers still gets the fallback servers.
        val servers = (dns["servers"] ?: "").split(',').filter { it.isNotBlank() }
        ops.run("/ip/dns/set", buildList {
            add("use-doh-server" to "https://cloudflare-dns.com/dns-query")
            add("verify-doh-cert" to "yes")
            if (servers.isEmpty()) add("servers" to "1.1.1.1,1.0.0.1")
        }.toMap()).getOrThrow()
        return "DNS chiffré (Cloudflare DoH) activé"
    }

    // ── Booster trafic ──────────────────────────────────────────────────────

    suspend fun status(): BoostStatus {
        // Any queue tree whose comment starts with jpc-boost means the booster is active; with
        // none, an inactive status is returned with no rates.
        val trees = ops.rows("/queue/tree").filter { it["comment"].orEmpty().startsWith("jpc-boost") }
        if (trees.isEmpty()) return BoostStatus(false, null, null, "", emptyList())
        val up = trees.firstOrNull { it["comment"] == "jpc-boost:up" }
        val down = trees.firstOrNull { it["comment"] == "jpc-boost:down" }
        // The kind comes from the jpc-boost-down queue type; an empty kind is uppercased to an
        // empty label.
        val kind = ops.rows("/queue/type")
            .firstOrNull { it["name"] == "jpc-boost-down" }?.get("kind").orEmpty()
        // Turns max-limit back into Mb/s: "102M" gives 102 and "500k" gives 0.5. A bare number is
        // read as bits, so 102000000 gives 102. Text with no digits gives null.
        fun mbps(v: String?): Double? {
            val n = Regex("""(\d+)""").find(v ?: "")?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
            return when { v.orEmpty().endsWith("k") -> n / 1000; v.orEmpty().endsWith("M") -> n; else -> n / 1_000_000 }
        }
        // The parents are the distinct interfaces that carry jpc-boost trees, WAN and LAN
        // together.
        return BoostStatus(true, mbps(down?.get("max-limit")), mbps(up?.get("max-limit")),
            if (kind == "cake") "CAKE" else kind.uppercase(),
            trees.mapNotNull { it["parent"] }.distinct())
    }

    /** Déploie les files : type CAKE/PCQ, envoi sur le WAN, réception sur les
     *  interfaces locales, débits réduits à la part `shaping` de l'abonnement. */
    suspend fun boost(spec: BoostSpec): String {
        // The limits are checked before anything is removed, so invalid rates leave the current
        // booster in place.
        require(spec.downMbps in 0.5..10_000.0 && spec.upMbps in 0.2..10_000.0) { "débits invalides" }
        // Removing first keeps the fixed queue-type and tree names unique. It also clears what an
        // earlier failed run left behind, since every getOrThrow below can stop partway through.
        removeBoost()  // idempotent : repart d'une base saine
        val cake = rosVersion(version()).first >= 7
        val s = ops.sides()
        require(s.wan.isNotEmpty()) { "interface Internet introuvable" }

        // Toutes les interfaces Hotspot + le côté LAN, hors WAN.
        val hotspotIps = ops.rows("/ip/hotspot").mapNotNull { it["interface"] }
        // Hotspot interfaces are merged with the LAN side. Duplicates and any WAN interface are
        // removed, so no interface gets a download tree twice.
        val lanIfaces = (hotspotIps + s.lan).distinct().filter { it !in s.wan }
        require(lanIfaces.isNotEmpty()) { "réseau local introuvable" }

        // The shaping factor lowers the subscribed rate; for example, 120 Mb/s with shaping 0.9
        // gives 108.0 and "108M".
        val down = rate(spec.downMbps * spec.shaping)
        val up = rate(spec.upMbps * spec.shaping)

        // Types de file (les anciens ont été supprimés par removeBoost).
        if (!cake) {
            // PCQ splits download traffic by destination address and upload traffic by source
            // address, so each client gets its own sub-queue. A pcq-rate of 0 sets no per-client
            // limit, so the tree's max-limit caps the total.
            ops.add("/queue/type", mapOf("name" to "jpc-boost-down", "kind" to "pcq",
                "pcq-classifier" to "dst-address", "pcq-rate" to "0")).getOrThrow()
            ops.add("/queue/type", mapOf("name" to "jpc-boost-up", "kind" to "pcq",
                "pcq-classifier" to "src-address", "pcq-rate" to "0")).getOrThrow()
        } else {
            // The CAKE bandwidth is set to the same rate as the tree limit. The upload type also
            // filters ACKs.
            ops.add("/queue/type", mapOf("name" to "jpc-boost-down", "kind" to "cake",
                "cake-diffserv" to "diffserv4", "cake-flowmode" to "dual-dsthost", "cake-nat" to "yes",
                "cake-bandwidth" to down)).getOrThrow()
            ops.add("/queue/type", mapOf("name" to "jpc-boost-up", "kind" to "cake",
                "cake-diffserv" to "diffserv4", "cake-flowmode" to "dual-srchost", "cake-nat" to "yes",
                "cake-ack-filter" to "filter", "cake-bandwidth" to up)).getOrThrow()
        }
        // Upload is shaped as traffic leaves each WAN interface. Trees after the first get a "-i"
        // suffix, so the names are jpc-boost-envoi, jpc-boost-envoi-1, and so on.
        s.wan.forEachIndexed { i, iface ->
            ops.add("/queue/tree", mapOf("name" to "jpc-boost-envoi" + (if (i > 0) "-$i" else ""),
                "parent" to iface, "max-limit" to up, "queue" to "jpc-boost-up",
                "comment" to "jpc-boost:up")).getOrThrow()
        }
        // Download is shaped as traffic leaves toward the local interfaces, one tree per
        // interface. The naming follows the same "-i" pattern.
        lanIfaces.forEachIndexed { i, iface ->
            ops.add("/queue/tree", mapOf("name" to "jpc-boost-reception" + (if (i > 0) "-$i" else ""),
                "parent" to iface, "max-limit" to down, "queue" to "jpc-boost-down",
                "comment" to "jpc-boost:down")).getOrThrow()
        }
        // A failure of the MSS fix is swallowed, so the booster still reports success.
        runCatching { fixMss() }  // le booster et le MSS vont toujours ensemble
        return "booster ${if (cake) "CAKE" else "PCQ"} actif : $down en réception, $up en envoi " +
            "(${(spec.shaping * 100).toInt()} % de l'abonnement, pour garder la main sur la " +
            "file d'attente)" + (if (lanIfaces.size > 1) " · ${lanIfaces.size} réseaux locaux" else "")
    }

    suspend fun removeBoost(): String {
        // Trees are removed before types because each tree refers to a type by name. The results
        // of remove are not checked.
        ops.rows("/queue/tree").filter { it["comment"].orEmpty().startsWith("jpc-boost") }
            .forEach { it[".id"]?.let { id -> ops.remove("/queue/tree", id) } }
        // Only queue types named with the jpc-boost- prefix are removed. The MSS mangle rule is
        // left alone.
        ops.rows("/queue/type").filter { it["name"].orEmpty().startsWith("jpc-boost-") }
            .forEach { it[".id"]?.let { id -> ops.remove("/queue/type", id) } }
        return "booster retiré"
    }
}
