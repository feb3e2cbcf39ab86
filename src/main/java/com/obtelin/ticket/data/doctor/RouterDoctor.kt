/*
 * Runs router diagnostics through RouterOps: ping sends a "/ping" command and condenses the
 * returned rows into a Ping of sent, received, average round-trip and loss.
 */
package com.obtelin.ticket.data.doctor

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Diagnostic + réparation one-tap des points faibles RouterOS et infra du tunnel.
 *
 * Deux niveaux :
 *  • DIAGNOSTIC (audit())  → détecte les points faibles RouterOS d'une machine + état du tunnel.
 *  • RÉPARATION (repair()) → applique les corrections, étape par étape.
 *
 * Holds nothing but ops, so each examine call starts from fresh router reads and no result is
 * cached between calls.
 */
class RouterDoctor(
    internal val ops: RouterOps,
    /**
     * Si fourni, remplace le chemin NTP de setTime() : le réglage de l'heure est délégué
     * à cette fonction, qui reçoit le fuseau horaire.
     * Null (défaut) = chemin RouterOps (activation du NTP seule).
     */
    private val fixClock: (suspend (tz: String) -> String)? = null,
) {

    // A row counts as disabled only when it is explicitly marked so.
    private fun off(r: Map<String, String>) = r["disabled"] == "true" || r["disabled"] == "yes"

    private fun on(r: Map<String, String>) = !off(r)

    private fun yes(v: String?) = v == "true" || v == "yes"

    suspend fun ping(address: String, count: Int = 3): Ping {
        val result = ops.call("/ping", mapOf("address" to address, "count" to count.toString(), "interval" to "300ms"))
        // A failed call becomes a Ping with zero received and the error text, while cancellation
        // is rethrown so coroutine cancellation still propagates.
        result.exceptionOrNull()?.let {
            if (it is CancellationException) throw it
            return Ping(count, 0, null, it.message ?: "")
        }
        val rows = result.getOrDefault(emptyList())
        val rtts = rows.mapNotNull { it["time"]?.let(::ms) }          // per-reply rows
        val replyRecv = rtts.size                                     // successful replies
        val summaryRecv = rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0 // final summary row when present
        // Taking the larger count covers output with only reply rows or only a summary, e.g. 2
        // timed replies and summary received=3 give 3.
        val recv = maxOf(replyRecv, summaryRecv)
        val summary = rows.lastOrNull { !it["avg-rtt"].isNullOrBlank() }
        // The summary's average wins; otherwise the reply times are averaged and truncated.
        val avg = summary?.get("avg-rtt")?.let(::ms)
            ?: if (rtts.isNotEmpty()) rtts.average().toInt() else null
        return Ping(count, recv.coerceAtMost(count), avg, null)
    }

    data class Ping(val sent: Int, val received: Int, val avgMs: Int?, val error: String?) {
        /**
         * Integer percent: sent 3, received 2 gives 33; zero sent counts as total loss.
         */
        val loss get() = if (sent == 0) 100 else ((sent - received) * 100) / sent
    }

    /*
     * Runs a one-pass health check of a router through RouterOps and returns it as a Checkup made of
     * Finding entries, some of which carry a Fix action. examine reads menu paths with ops.rows, then
     * checks topics in a fixed order: uplink ports, DHCP client, PPPoE, default route, live
     * reachability, name resolution, NAT, the DNS relay, DHCP servers, hotspots, clock, load, disabled
     * rules with known comment prefixes, the firewall fallback and the remote tunnel. The list out is
     * the only shared state, and later topics read earlier findings from it to choose a health level
     * or a cause id. Each Fix lambda keeps the row ids seen during this read and writes back through
     * ops.set, ops.add or ops.run only when it is invoked later.
     */

    /**
     * The order of the sections matters: the route, reachability and DNS steps search out for
     * earlier INTERNET findings marked BAD, so moving a section changes which cause ids and health
     * levels are reported. Fix lambdas call delay, so they must run inside a coroutine.
     */
    suspend fun examine(): Checkup {
        val out = ArrayList<Finding>()

        // ── Topologie : d'où vient Internet ?
        val s = ops.sides()
        // All base tables are read once up front, and every later check works on these snapshots.
        // A fix that changes the router is not reflected until examine runs again.
        val ifaces = ops.rows("/interface")
        val dhcpc = ops.rows("/ip/dhcp-client")
        val pppoe = ops.rows("/interface/pppoe-client")
        val routes = ops.rows("/ip/route")
        val hotspots = ops.rows("/ip/hotspot")
        val dhcps = ops.rows("/ip/dhcp-server")
        // Only the first DNS settings row is used; with no row, every dns lookup below yields
        // null.
        val dns = ops.rows("/ip/dns").firstOrNull() ?: emptyMap()

        // Candidate uplinks are merged from s.wan, DHCP client interfaces and PPPoE names, then
        // duplicates and blanks are dropped. Example: s.wan ["ether1"], a DHCP client on ether1
        // and a PPPoE named "pppoe-out1" give ["ether1", "pppoe-out1"].
        val wans = (s.wan + dhcpc.mapNotNull { it["interface"] } + pppoe.mapNotNull { it["name"] })
            .distinct().filter { it.isNotBlank() }

        // Set when any uplink is disabled, has no signal or does not exist at all. It feeds
        // internetUnreachable below.
        var wanDown = false
        if (wans.isEmpty()) {
            // With no uplink at all, the finding has no Fix, and the route section further down is
            // skipped because it requires wans to be non-empty.
            out += Finding("wan", Area.INTERNET, "Connexion Internet", Health.BAD,
                "Aucune arrivée Internet configurée (ni client DHCP, ni PPPoE, ni route par défaut) : lancez la mise en service.")
            wanDown = true
        } else {
            // Vérification physique de chaque port Internet direct (un PPPoE a son « abonnement » plus bas).
            for (w in wans.filter { name -> pppoe.none { it["name"] == name } }) {
                // An uplink name with no matching /interface row produces no port finding at all.
                val ifc = ifaces.firstOrNull { it["name"] == w } ?: continue
                // The branches are tried in order, so a disabled port is reported as disabled even
                // if it is also not running.
                when {
                    off(ifc) -> {
                        out += Finding(
                            "wan-$w", Area.INTERNET, "Port Internet $w", Health.BAD, "Port désactivé",
                            Fix("Réactiver $w", false, null) {
                                // The !! assumes every interface row has an .id. getOrThrow turns
                                // a failed write into an exception raised from the Fix.
                                ops.set("/interface", ifc[".id"]!!, mapOf("disabled" to "no")).getOrThrow(); "$w réactivé"
                            },
                        )
                        wanDown = true
                    }
                    !yes(ifc["running"]) -> {
                        out += Finding(
                            "wan-$w", Area.INTERNET, "Port Internet $w", Health.BAD,
                            "Aucun signal : câble débranché, modem/antenne éteint ou port défectueux. Vérifiez le câble entre le modem et $w.",
                        )
                        wanDown = true
                    }
                    else -> {
                        val ld = ifc["link-downs"]?.toIntOrNull()
                        // Link-down counts only appear in the OK text when above 20. Example: "35"
                        // gives " · 35 coupures de lien depuis le démarrage", while 20 or a
                        // non-numeric value gives nothing.
                        val note = if (ld != null && ld > 20) " · $ld coupures de lien depuis le démarrage" else ""
                        out += Finding("wan-$w", Area.INTERNET, "Port Internet $w", Health.OK, "Branché$note")
                    }
                }
            }
        }

        // Client DHCP : l'adresse fournie par le modem.
        for (c in dhcpc) {
            // Rows without an .id are skipped, because every Fix here needs it to address the
            // client.
            val cid = c[".id"] ?: continue
            // A missing interface gives an empty name, so the id becomes "dhcpc-". Two such
            // clients would then share an id.
            val w = c["interface"].orEmpty()
            when {
                off(c) -> out += Finding(
                    "dhcpc-$w", Area.INTERNET, "Adresse Internet ($w)", Health.BAD,
                    "Client DHCP désactivé : le routeur ne demande pas d'adresse au modem",
                    Fix("Réactiver le client DHCP", false, null) {
                        ops.set("/ip/dhcp-client", cid, mapOf("disabled" to "no")).getOrThrow(); "client DHCP réactivé sur $w"
                    },
                )
                // Any status other than exactly "bound" counts as failure, including a missing
                // status, which is shown as "inconnu".
                c["status"] != "bound" -> {
                    val st = c["status"].orEmpty().ifBlank { "inconnu" }
                    out += Finding(
                        "dhcpc-$w", Area.INTERNET, "Adresse Internet ($w)", Health.BAD,
                        "Le modem ne donne pas d'adresse (état « $st »)",
                        Fix("Redemander une adresse au modem", false, null) {
                            // Release, then renew, with pauses that give the modem time to answer.
                            // Only the renew result is checked. The final re-read reports the new
                            // status but does not fail the Fix if the client is still unbound.
                            ops.run("/ip/dhcp-client/release", mapOf("numbers" to cid))
                            delay(1500)
                            ops.run("/ip/dhcp-client/renew", mapOf("numbers" to cid)).getOrThrow()
                            delay(4000)
                            val now = ops.rows("/ip/dhcp-client").firstOrNull { it[".id"] == cid }
                            "nouvelle demande envoyée · état ${now?.get("status").orEmpty()}"
                        },
                    )
                }
                c["add-default-route"] == "no" && routes.none { it["dst-address"] == "0.0.0.0/0" && on(it) } ->
                    out += Finding(
                        "dhcpc-$w", Area.INTERNET, "Adresse Internet ($w)", Health.BAD,
                        "Adresse ${c["address"]} reçue mais la route Internet n'est pas créée",
                        Fix("Créer la route Internet", false, null) {
                            ops.set("/ip/dhcp-client", cid, mapOf("add-default-route" to "yes")).getOrThrow(); "route par défaut activée"
                        },
                    )
                else -> out += Finding("dhcpc-$w", Area.INTERNET, "Adresse Internet ($w)", Health.OK,
                    "${c["address"]} via ${c["gateway"].orEmpty().ifBlank { "le modem" }}")
            }
        }

        // PPPoE : session au fournisseur.
        for (p in pppoe) {
            // PPPoE rows need an .id for the same reason as DHCP clients.
            val pid = p[".id"] ?: continue
            val name = p["name"].orEmpty()
            when {
                off(p) -> out += Finding(
                    "pppoe-$name", Area.INTERNET, "Abonnement PPPoE ($name)", Health.BAD,
                    "Connexion PPPoE désactivée",
                    Fix("Réactiver le PPPoE", false, null) {
                        ops.set("/interface/pppoe-client", pid, mapOf("disabled" to "no")).getOrThrow(); "$name réactivé"
                    },
                )
                // Not running while enabled produces a disable/enable cycle. The true flag on this
                // Fix comes with a text warning of a short outage.
                !yes(p["running"]) -> out += Finding(
                    "pppoe-$name", Area.INTERNET, "Abonnement PPPoE ($name)", Health.BAD,
                    "Non connecté : identifiants refusés, abonnement expiré ou fournisseur injoignable",
                    Fix("Reconnecter le PPPoE", true, "Internet est coupé quelques secondes pendant la reconnexion.") {
                        // Disable, wait 2 s, enable, wait 6 s, then re-read. If the session is
                        // still not running, error() throws, so the Fix reports failure instead of
                        // a success text.
                        ops.set("/interface/pppoe-client", pid, mapOf("disabled" to "yes")).getOrThrow(); delay(2000)
                        ops.set("/interface/pppoe-client", pid, mapOf("disabled" to "no")).getOrThrow(); delay(6000)
                        val now = ops.rows("/interface/pppoe-client").firstOrNull { it[".id"] == pid }
                        if (yes(now?.get("running"))) "$name reconnecté"
                        else error("$name ne se connecte toujours pas : vérifiez l'identifiant et le mot de passe auprès du fournisseur")
                    },
                )
                else -> out += Finding("pppoe-$name", Area.INTERNET, "Abonnement PPPoE ($name)", Health.OK,
                    "Connecté${p["uptime"]?.let { " depuis $it" } ?: ""}")
            }
        }

        // Route par défaut : active, désactivée (réactivable) ou absente.
        val defaults = routes.filter { it["dst-address"] == "0.0.0.0/0" }
        if (wans.isNotEmpty()) {
            // The branches are tried in order: any active default route is OK; otherwise a
            // disabled static one gets a re-enable Fix; otherwise the BAD finding has no Fix and
            // its cause is the id of the first earlier BAD INTERNET finding, such as "wan-ether1",
            // or null when there is none.
            when {
                defaults.any { yes(it["active"]) } ->
                    out += Finding("route", Area.INTERNET, "Route Internet", Health.OK, "Active")
                // Dynamic routes are never offered for re-enabling; only the first disabled static
                // default route is fixed.
                defaults.any { off(it) && it["dynamic"] != "true" } -> {
                    val r = defaults.first { off(it) && it["dynamic"] != "true" }
                    out += Finding(
                        "route", Area.INTERNET, "Route Internet", Health.BAD,
                        "Route vers ${r["gateway"]} désactivée",
                        Fix("Réactiver la route", false, null) {
                            ops.set("/ip/route", r[".id"]!!, mapOf("disabled" to "no")).getOrThrow(); "route réactivée"
                        },
                    )
                }
                else -> out += Finding("route", Area.INTERNET, "Route Internet", Health.BAD,
                    "Aucune route Internet active", null,
                    out.firstOrNull { it.area == Area.INTERNET && it.health == Health.BAD }?.id)
            }
        }

        // ── Joignabilité réelle (le routeur lui-même)
        // Une panne déjà expliquée par un port, une adresse ou une route dispense du point DNS « non testé ».
        val internetUnreachable = wanDown || out.any { it.area == Area.INTERNET && it.health == Health.BAD }
        // The second target is pinged only when the first got zero replies. internetOk then means
        // at least one reply from whichever target was tried last.
        var ip = ping("1.1.1.1")
        if (ip.received == 0) ip = ping("8.8.8.8")
        val internetOk = ip.received > 0
        // The suffix blaming the modem or provider is appended only when no earlier INTERNET
        // problem exists. Otherwise the finding points at that earlier id.
        val internetCause = out.firstOrNull { it.area == Area.INTERNET && it.health == Health.BAD }?.id
        when {
            !internetOk -> out += Finding(
                "internet", Area.INTERNET, "Accès à Internet", Health.BAD,
                "Le routeur ne joint pas Internet (1.1.1.1 et 8.8.8.8 muets)" +
                    if (internetCause != null) "" else " alors que tout est en ordre de ce côté : modem, crédit ou fournisseur en panne.",
                null, internetCause,
            )
            // Loss is tested before latency, so a lossy and slow link reports only loss. Example:
            // 34 % loss gives WARN, 33 % falls through to the latency test, and an average of 401
            // ms gives WARN while a missing average counts as 0.
            ip.loss >= 34 -> out += Finding("internet", Area.INTERNET, "Accès à Internet", Health.WARN,
                "Connexion instable : ${ip.loss} % de pertes${ip.avgMs?.let { " · $it ms" }.orEmpty()}")
            (ip.avgMs ?: 0) > 400 -> out += Finding("internet", Area.INTERNET, "Accès à Internet", Health.WARN,
                "Très lent : ${ip.avgMs} ms de latence (fournisseur saturé ?)")
            else -> out += Finding("internet", Area.INTERNET, "Accès à Internet", Health.OK,
                "En ligne${ip.avgMs?.let { " · $it ms" }.orEmpty()}")
        }

        when {
            // When the router is offline, a DNS INFO line linked to "internet" is added only if no
            // earlier check already explains the outage. Otherwise no DNS finding is produced.
            !internetOk -> if (!internetUnreachable) out += Finding("dns", Area.INTERNET, "Résolution des noms (DNS)", Health.INFO,
                "Non testé tant qu'Internet est coupé", null, "internet")
            else -> {
                val dnsTest = ping("cloudflare.com", count = 1)
                // DNS counts as broken only when the name ping got zero replies and its error text
                // mentions resolution. A plain timeout or a null error is reported as OK.
                val dnsBroken = dnsTest.received == 0 && dnsTest.error?.lowercase()
                    ?.let { "resolv" in it || "dns" in it || "could not" in it || "host" in it } == true
                if (dnsBroken) out += Finding("dns", Area.INTERNET, "Résolution des noms (DNS)", Health.BAD,
                    "Internet marche mais les noms (google.com…) ne se résolvent pas : les clients voient « pas d'Internet »",
                    Fix("Réparer le DNS", false, null) { repairDns(dns) },
                )
                else out += Finding("dns", Area.INTERNET, "Résolution des noms (DNS)", Health.OK,
                    dns["servers"].orEmpty().ifBlank { dns["dynamic-servers"].orEmpty() }.ifBlank { "serveurs du fournisseur" })
            }
        }

        // ── Partage aux clients (NAT) — seulement si LAN + WAN cohabitent
        if (s.lan.isNotEmpty() && wans.isNotEmpty()) {
            // Only srcnat rules with masquerade or src-nat count. Their out-interface is not
            // compared with the uplinks.
            val nat = ops.rows("/ip/firewall/nat")
                .filter { it["chain"] == "srcnat" && it["action"] in setOf("masquerade", "src-nat") }
            // Seuls les WAN qui ne recouvrent pas le LAN peuvent recevoir le partage.
            val shareTargets = wans.filterNot { it in s.overlap }
            // Any enabled rule gives OK. If rules exist but all are disabled, every one of them is
            // re-enabled. With no rules and no usable uplink, the finding has no Fix. Otherwise
            // one masquerade rule is added per usable uplink.
            out += when {
                nat.any { on(it) } -> Finding("nat", Area.LAN, "Partage de la connexion (NAT)", Health.OK, "Actif")
                nat.isNotEmpty() -> Finding(
                    "nat", Area.LAN, "Partage de la connexion (NAT)", Health.BAD,
                    "Règle de partage désactivée : les clients n'ont pas Internet",
                    Fix("Réactiver le partage", false, null) {
                        nat.forEach { ops.set("/ip/firewall/nat", it[".id"]!!, mapOf("disabled" to "no")).getOrThrow() }
                        "partage réactivé"
                    },
                )
                shareTargets.isEmpty() -> Finding(
                    "nat", Area.LAN, "Partage de la connexion (NAT)", Health.BAD,
                    "Aucun partage de connexion et Internet arrive sur le pont local : configuration à revoir",
                )
                else -> Finding(
                    "nat", Area.LAN, "Partage de la connexion (NAT)", Health.BAD,
                    "Aucune règle de partage : les clients n'ont pas Internet",
                    Fix("Créer le partage de connexion", false, null) {
                        // Adds stop at the first failure through getOrThrow, so rules already
                        // added for earlier uplinks remain.
                        for (w in shareTargets) {
                            ops.add(
                                "/ip/firewall/nat",
                                mapOf("chain" to "srcnat", "action" to "masquerade", "out-interface" to w),
                            ).getOrThrow()
                        }
                        "partage de connexion créé"
                    },
                )
            }
        }

        // ── DNS du routeur pour les clients
        // Les clients s'adressent au routeur s'il y a un hotspot, ou si un réseau DHCP annonce
        // le routeur comme DNS (ou n'annonce aucun DNS).
        val nets = if (dhcps.isEmpty()) emptyList() else ops.rows("/ip/dhcp-server/network")
        val routerDnsNeeded = hotspots.isNotEmpty() || nets.any { net ->
            val dns = net["dns-server"]
            dns.isNullOrBlank() || dns.split(",").any { it.trim() == net["gateway"] }
        }
        // The relay finding appears only when clients depend on the router and yes() is false for
        // allow-remote-requests.
        if (routerDnsNeeded && !yes(dns["allow-remote-requests"])) {
            // Interfaces Internet sur lesquelles le port 53 sera fermé.
            val shieldWans = wans.filterNot { it in s.overlap }
            out += Finding(
                "dns-relay", Area.LAN, "DNS pour les clients", Health.BAD,
                "Le routeur refuse les requêtes DNS des clients : portail et sites ne s'ouvrent pas",
                Fix("Ouvrir le DNS aux clients", false, null) {
                    // Le port 53 est fermé côté Internet avant d'ouvrir le relais.
                    val fw = ops.rows("/ip/firewall/filter")
                    // Uplinks that already have a rule with this exact comment are skipped, so
                    // running the Fix again adds no duplicates. The filter uses the table read
                    // before any add, so each remaining uplink gets both its udp and tcp rule.
                    shieldWans.filter { w ->
                        fw.none { it["comment"] == "jpc-fix: DNS ferme cote Internet ($w)" }
                    }.forEach { w ->
                        for (proto in listOf("udp", "tcp")) {
                            val args = mutableMapOf(
                                "chain" to "input", "action" to "drop", "protocol" to proto,
                                "dst-port" to "53", "in-interface" to w,
                                "comment" to "jpc-fix: DNS ferme cote Internet ($w)",
                            )
                            // Each drop rule is placed before the first non-dynamic filter rule,
                            // so it comes ahead of existing static input rules. With no such rule,
                            // it is appended.
                            fw.firstOrNull { it["dynamic"] != "true" }?.get(".id")?.let { args["place-before"] = it }
                            ops.add("/ip/firewall/filter", args).getOrThrow()
                        }
                    }
                    // Any failed add has already thrown by this point, so the relay is never
                    // enabled without its drop rules in place.
                    ops.run("/ip/dns/set", mapOf("allow-remote-requests" to "yes")).getOrThrow()
                    "relais DNS activé" + if (shieldWans.isNotEmpty()) " · port 53 fermé côté Internet (${shieldWans.joinToString()})" else ""
                },
            )
        }

        // ── Clients : serveurs DHCP & portail hotspot
        val leases = if (dhcps.isEmpty()) emptyList() else ops.rows("/ip/dhcp-server/lease")
        val pools = if (dhcps.isEmpty()) emptyList() else ops.rows("/ip/pool")

        for (d in dhcps) {
            val did = d[".id"] ?: continue
            val name = d["name"].orEmpty()
            when {
                off(d) -> out += Finding(
                    "dhcp-$name", Area.LAN, "Serveur DHCP $name", Health.BAD,
                    "Désactivé : les appareils n'obtiennent pas d'adresse",
                    Fix("Réactiver le serveur DHCP", false, null) {
                        ops.set("/ip/dhcp-server", did, mapOf("disabled" to "no")).getOrThrow(); "$name réactivé"
                    },
                )
                d["invalid"] == "true" -> out += Finding(
                    "dhcp-$name", Area.LAN, "Serveur DHCP $name", Health.BAD,
                    "Configuration invalide (interface ou plage d'adresses absente)",
                )
                else -> {
                    // Pool size comes from the ranges of the pool named by address-pool. A missing
                    // pool or missing ranges gives 0, which turns off the usage warning.
                    val size = pools.firstOrNull { it["name"] == d["address-pool"] }?.get("ranges")?.let { poolSize(it) } ?: 0
                    // Baux en attente exclus du décompte.
                    val used = leases.count { it["server"] == name && it["status"] != "waiting" }
                    // Integer percentage: 46 used of 50 gives 4600 / 50 = 92, which is 90 or more,
                    // so WARN. With size 0, pct stays 0 and the server reports "Actif".
                    val pct = if (size > 0) used * 100 / size else 0
                    out += if (size > 0 && pct >= 90) Finding(
                        "dhcp-$name", Area.LAN, "Serveur DHCP $name", Health.WARN,
                        "Plage presque pleine : $used/$size adresses ($pct %) — les nouveaux clients risquent de ne plus se connecter",
                        Fix(
                            "Libérer plus vite les adresses (bail de 30 min)", true,
                            "Les appareils partis libèrent leur adresse au bout de 30 min au lieu de ${d["lease-time"].orEmpty().ifBlank { "plusieurs heures" }}.",
                        ) {
                            // The Fix only shortens lease-time to 30m. It does not enlarge the
                            // pool or drop existing leases.
                            ops.set("/ip/dhcp-server", did, mapOf("lease-time" to "30m")).getOrThrow(); "bail ramené à 30 min sur $name"
                        },
                    )
                    else Finding("dhcp-$name", Area.LAN, "Serveur DHCP $name", Health.OK,
                        if (size > 0) "$used/$size adresses utilisées" else "Actif")
                }
            }
        }

        // Same order as the DHCP servers: disabled, then invalid, then OK. Rows without an .id are
        // skipped.
        for (h in hotspots) {
            val hid = h[".id"] ?: continue
            val name = h["name"].orEmpty()
            out += when {
                off(h) -> Finding(
                    "hs-$name", Area.HOTSPOT, "Hotspot $name", Health.BAD,
                    "Désactivé : le portail ne s'affiche plus, les tickets ne servent à rien",
                    Fix("Réactiver le hotspot", false, null) {
                        ops.set("/ip/hotspot", hid, mapOf("disabled" to "no")).getOrThrow(); "$name réactivé"
                    },
                )
                h["invalid"] == "true" -> Finding(
                    "hs-$name", Area.HOTSPOT, "Hotspot $name", Health.BAD,
                    "Configuration invalide (interface « ${h["interface"]} » absente ?)",
                )
                else -> Finding("hs-$name", Area.HOTSPOT, "Hotspot $name", Health.OK, "Actif sur ${h["interface"]}")
            }
        }

        // ── Horloge
        val clock = ops.rows("/system/clock").firstOrNull() ?: emptyMap()
        // The first "20dd" in the clock date is taken as the year. A date without it leaves year
        // null, so the year check is skipped.
        val year = Regex("(20\\d\\d)").find(clock["date"].orEmpty())?.value?.toIntOrNull()
        val ntp = ops.rows("/system/ntp/client").firstOrNull()
        // The blank-name default zone is used both in the OK text and as the zone passed to
        // setTime.
        val tz = clock["time-zone-name"].orEmpty().ifBlank { "Africa/Lubumbashi" }

        when {
            // A year before 2025 is checked first. The NTP warning is therefore only raised for a
            // plausible or unknown year, and a missing NTP client row leads straight to OK.
            year != null && year < 2025 -> out += Finding(
                "clock", Area.SYSTEM, "Horloge", Health.BAD,
                "Le routeur est en $year : l'expiration des tickets est suspendue",
                Fix("Mettre le routeur à l'heure", false, null) { setTime(tz) },
            )
            // À l'heure mais sans synchro : elle dérivera après le prochain redémarrage.
            ntp != null && !yes(ntp["enabled"]) -> out += Finding(
                "clock", Area.SYSTEM, "Horloge", Health.WARN,
                "À l'heure mais sans synchronisation (NTP coupé) : elle dérivera après un redémarrage",
                Fix("Activer la synchronisation de l'heure", false, null) { enableNtp() },
            )
            else -> out += Finding("clock", Area.SYSTEM, "Horloge", Health.OK, "${clock["date"]} ${clock["time"].orEmpty()} ($tz)")
        }

        // ── Charge
        val res = ops.rows("/system/resource").firstOrNull() ?: emptyMap()
        // Each value that is missing or not numeric becomes null and skips its own test.
        val cpu = res["cpu-load"]?.toIntOrNull()
        val memFree = res["free-memory"]?.toLongOrNull()
        val memTotal = res["total-memory"]?.toLongOrNull()
        val hddFree = res["free-hdd-space"]?.toLongOrNull()
        val warnings = buildList {
            if (cpu != null && cpu >= 90) add("processeur à $cpu %")
            // Memory is low when under a tenth is free. Example: total 256 000 000 with 25 000 000
            // free gives 250 000 000 < 256 000 000, so a warning.
            if (memFree != null && memTotal != null && memTotal > 0 && memFree * 10 < memTotal) add("mémoire presque pleine")
            // Moins de 1,5 Mo de stockage libre.
            if (hddFree != null && hddFree < 1_500_000) add("stockage presque plein (${hddFree / 1024} Ko libres : portail et sauvegardes à l'étroit)")
        }
        // All warnings are joined into one WARN with the first letter capitalised. With none, the
        // OK text shows the CPU load or "normale", plus uptime when present.
        out += if (warnings.isEmpty()) Finding("res", Area.SYSTEM, "Charge du routeur", Health.OK,
            "${cpu?.let { "processeur $it %" } ?: "normale"}${res["uptime"]?.let { " · allumé depuis $it" }.orEmpty()}")
        else Finding("res", Area.SYSTEM, "Charge du routeur", Health.WARN, warnings.joinToString(" · ").replaceFirstChar { it.uppercase() })

        // ── Règles ObteLin désactivées (commentaires obtelin-, jpc-guard, jpc-fix)
        val ours = listOf("/ip/firewall/filter", "/ip/firewall/nat", "/ip/route", "/system/scheduler").flatMap { path ->
            ops.rows(path).filter { r ->
                off(r) && r["comment"].orEmpty().let { c ->
                    c.startsWith("obtelin-") || c.startsWith("jpc-guard") || c.startsWith("jpc-fix")
                }
            }.map { path to it }
        }
        // One finding covers all matching rows across the four tables, and its count is taken at
        // examine time.
        if (ours.isNotEmpty()) {
            out += Finding(
                "jpc-rules", Area.SYSTEM, "Règles ObteLin", Health.BAD,
                "${ours.size} règle(s) ObteLin désactivée(s) (expiration, accès distant…)",
                Fix("Réactiver les règles ObteLin", false, null) {
                    ours.forEach { (path, r) -> ops.set(path, r[".id"]!!, mapOf("disabled" to "no")).getOrThrow() }
                    "${ours.size} règle(s) ObteLin réactivée(s)"
                },
            )
        }

        // ── Filet anti-blocage : si toutes les règles jpc-sec sont coupées, c'est signalé sans
        //    réactivation automatique.
        val closures = ops.rows("/ip/firewall/filter").filter { it["comment"].orEmpty().startsWith("jpc-sec:") }
        // A warning is raised only when every rule with the jpc-sec: prefix is disabled. A single
        // enabled one suppresses it, and no Fix is ever attached.
        if (closures.isNotEmpty() && closures.all { off(it) }) {
            out += Finding(
                "jpc-sec", Area.SECURITY, "Pare-feu ObteLin",
                Health.WARN,
                "Désactivé par le filet anti-blocage : relancez la protection depuis « Pare-feu & VPN » (jamais réactivé à l'aveugle).",
            )
        }

        // ── Accès distant (tunnel ObteLin)
        val wg = ops.rows("/interface/wireguard").firstOrNull { it["name"] == "wg-obtelin" }
        if (wg != null) {
            val peers = ops.rows("/interface/wireguard/peers").filter { it["interface"] == "wg-obtelin" }
            // The smallest handshake age across peers is the most recent contact. Peers whose
            // value secs cannot read are ignored, and lastHs stays null when none is readable.
            val lastHs = peers.mapNotNull { secs(it["last-handshake"]) }.minOrNull()
            out += when {
                // A disabled interface or any disabled peer comes before the handshake age. The
                // Fix enables only the objects that are disabled.
                off(wg) || peers.any { off(it) } -> Finding(
                    "remote", Area.REMOTE, "Tunnel d'accès distant", Health.BAD,
                    "Tunnel désactivé : le routeur est injoignable hors du site",
                    Fix("Réactiver le tunnel", false, null) {
                        // Ne touche que les objets désactivés.
                        if (off(wg)) ops.set("/interface/wireguard", wg[".id"]!!, mapOf("disabled" to "no")).getOrThrow()
                        peers.filter { off(it) }.forEach {
                            ops.set("/interface/wireguard/peers", it[".id"]!!, mapOf("disabled" to "no")).getOrThrow()
                        }
                        "tunnel réactivé"
                    },
                )
                // Under 180 s counts as connected. Example: 600 s falls through and reads "Plus de
                // liaison depuis 10 min".
                lastHs != null && lastHs < 180 -> Finding("remote", Area.REMOTE, "Tunnel d'accès distant", Health.OK, "Relié au serveur (il y a $lastHs s)")
                else -> Finding("remote", Area.REMOTE, "Tunnel d'accès distant",
                    if (internetOk) Health.WARN else Health.INFO,
                    when {
                        // When the router itself is offline, the tunnel line drops to INFO and is
                        // linked to "internet" as its cause. Otherwise it is WARN with no cause.
                        lastHs == null -> "Jamais relié au serveur ObteLin"
                        else -> "Plus de liaison depuis ${lastHs / 60} min"
                    }, null, if (internetOk) null else "internet")
            }
        }

        // Findings keep the order in which they were added above.
        return Checkup(out)
    }


    /*
     * Applies the fixes of selected problem findings from a Checkup, ordered DNS first and Internet
     * last, then examines the router again to build a before/after report. After every state change a
     * fresh step list is passed to the callback. A failed fix is recorded on its step and the loop
     * goes on, but coroutine cancellation still stops it. The DNS fix rewrites the server list, clears
     * any DoH server, flushes the cache and disables enabled output rules that drop or reject port 53.
     */

    /**
     * Applique les correctifs choisis (par défaut ceux auto-appliquables), signale l'avancement
     * de chaque étape puis réexamine le routeur.
     */
    suspend fun repair(
        before: Checkup,
        ids: Set<String>? = null,
        onSteps: (List<FixStep>) -> Unit = {},
    ): RepairReport {
        // Findings caused by another finding are skipped; with null ids only auto-fixable ones
        // run, otherwise exactly the requested ids.
        val todo = before.findings.filter {
            it.problem && it.fix != null && it.causedBy == null &&
                (if (ids == null) it.autoFixable else it.id in ids)
        }
        // DNS d'abord, Internet en dernier.
        val ordered = todo.sortedBy { if (it.area == Area.DNS) 0 else if (it.area == Area.INTERNET) 2 else 1 }
        var steps = ordered.map { FixStep(it.id, it.fix!!.label) }
        fun upd(id: String, st: FixState, d: String) {
            // The list is replaced, not mutated, so lists already given to onSteps keep their
            // states.
            steps = steps.map { if (it.id == id) FixStep(it.id, it.title, st, d) else it }
            onSteps(steps)
        }
        onSteps(steps)
        for (f in ordered) {
            upd(f.id, FixState.RUNNING, "")
            runCatching { f.fix!!.run() }
                .onSuccess { upd(f.id, FixState.DONE, it) }
                .onFailure {
                    // Rethrowing keeps runCatching from swallowing cancellation.
                    if (it is CancellationException) throw it
                    upd(f.id, FixState.FAILED, (it.message ?: "").ifBlank { "refusé par le routeur" })
                }
            // A successful Internet fix pauses 1.5 s before the next fix or the final examine.
            if (f.area == Area.INTERNET && steps.first { it.id == f.id }.state == FixState.DONE)
                delay(1500)
        }
        return RepairReport(before, examine(), steps)
    }

    // ════════════════════════ CORRECTIFS ════════════════════════

    private suspend fun repairDns(row: Map<String, String>): String {
        val current = (row["servers"] ?: "").split(',', ' ').map { it.trim() }
            .filter { it.matches(Regex("""^\d+\.\d+\.\d+\.\d+$""")) }
        val servers = (listOf("1.1.1.1", "8.8.8.8") + current).distinct().joinToString(",")
        val p = mutableMapOf("servers" to servers, "allow-remote-requests" to "yes")
        if ((row["use-doh-server"] ?: "").isNotBlank()) p["use-doh-server"] = ""
        // A rejected set fails the whole step; the flush result is not checked.
        ops.run("/ip/dns/set", p).getOrThrow()
        ops.run("/ip/dns/cache/flush")
        // Désactive les règles output drop/reject qui bloquent le DNS (port 53).
        val blocking = ops.rows("/ip/firewall/filter").filter { r ->
            r["chain"] == "output" && on(r) && r["action"] in setOf("drop", "reject") &&
                (r["dst-port"] ?: "").split(',').any { it == "53" }
        }
        blocking.forEach { r -> ops.set("/ip/firewall/filter", r[".id"]!!, mapOf("disabled" to "yes")).getOrThrow() }
        return "serveurs DNS $servers" + if (blocking.isNotEmpty()) " · ${blocking.size} règle bloquant le DNS désactivée" else ""
    }


    /*
     * Applies RouterOS fixes and parses RouterOS values. setTime either hands the time zone to the
     * optional fixClock function or enables the NTP client through RouterOps. Enabling NTP sends the
     * v7 form first and the v6 form only if that fails. The companion helpers turn RouterOS latency,
     * duration and pool-range strings into numbers, returning null or 0 for input they cannot read.
     */

    /** Active le client NTP RouterOS. On tente le format v7 (servers=),
     *  puis le v6 (primary/secondary) en repli — un seul doit passer. */
    private suspend fun enableNtp(): String {
        // A failed v7 call does not throw here; its Result is only checked so the v6 form can be
        // tried next.
        val v7 = ops.run(
            "/system/ntp/client/set",
            mapOf("enabled" to "yes", "servers" to "162.159.200.123,216.239.35.0,pool.ntp.org")
        )
        if (v7.isSuccess) return "synchronisation NTP activée"
        // RouterOS 6 : primary-ntp / secondary-ntp au lieu de servers=.
        ops.run(
            "/system/ntp/client/set",
            mapOf("enabled" to "yes", "primary-ntp" to "162.159.200.123", "secondary-ntp" to "216.239.35.0")
        ).getOrThrow()
        // Reached only if the v6 call succeeded, since getOrThrow rethrows its failure to the
        // caller.
        return "synchronisation NTP activée"
    }

    /**
     * Caler l'heure. Sans [fixClock] = enableNtp seul. Avec [fixClock] = le réglage
     * lui est délégué avec le fuseau [tz].
     */
    private suspend fun setTime(tz: String): String {
        // When fixClock is set, NTP is never touched and its returned text becomes the result as
        // is.
        fixClock?.let { return it(tz) }
        return enableNtp() + " · l'heure se règle dans la minute"
    }

    companion object {
        const val NTP = "162.159.200.123,216.239.35.0,pool.ntp.org"

        /**
         * "12ms" gives 12, any microsecond value such as "500us" gives 0, a bare "7" gives 7, and
         * blank or other text gives null.
         */
        fun ms(v: String): Int? {
            val t = v.trim(); if (t.isBlank()) return null
            Regex("""(\d+)ms""").find(t)?.let { return it.groupValues[1].toInt() }
            if (Regex("""\d+us""").containsMatchIn(t)) return 0
            return t.toIntOrNull()
        }
        fun secs(v: String?): Long? {
            val t = v?.trim() ?: return null; if (t.isBlank()) return null
            // Clock form first: "1:02:03" gives 3600 + 120 + 3 = 3723.
            Regex("""^(\d+):(\d{2}):(\d{2})$""").find(t)?.let { m ->
                return m.groupValues[1].toLong()*3600 + m.groupValues[2].toLong()*60 + m.groupValues[3].toLong()
            }
            var s = 0L; var any = false
            // Unit tokens are summed: "1w2d3h" gives 604800 + 172800 + 10800 = 788400; text with
            // no token gives null.
            Regex("""(\d+)(w|d|h|m|s)""").findAll(t).forEach { m ->
                any = true; val n = m.groupValues[1].toLong()
                s += n * when (m.groupValues[2]) { "w"->604800; "d"->86400; "h"->3600; "m"->60; else->1 }
            }
            return if (any) s else null
        }
        /** Nombre d'adresses d'un pool "a-b,c,d-e" (une plage invalide compte 0). */
        fun poolSize(ranges: String): Int =
            ranges.split(',').map { it.trim() }.filter { !it.isBlank() }.sumOf { r ->
                val (a, b) = r.split('-').let { it[0].trim() to (it.getOrNull(1)?.trim() ?: it[0].trim()) }
                val x = ip(a); val y = ip(b)
                if (x != null && y != null && y >= x) (y - x + 1).toInt() else 0
            }
        /** IPv4 pointée -> entier, ou null si elle n'a pas 4 octets numériques. */
        private fun ip(v: String): Long? =
            v.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 }
                ?.fold(0L) { acc, b -> acc shl 8 or b.toLong() }
    }
}
