/*
 * Diagnoses why a RouterOS router limits throughput and can apply fixes for what it finds.
 * diagnose reads a series of router tables through the repository, can time a download made by the
 * router itself, and turns each cause it detects into a Finding inside a Report. A finding's id
 * names its kind, and for most kinds it also holds the router row id after a colon. fix relies on
 * that id to choose and target its change, and openFullBand runs fix on every finding that
 * isBandFix accepts. The class keeps no state of its own, so fix and openFullBand always work from
 * a Report that diagnose has already produced.
 */
package com.obtelin.ticket.data.speed

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Le Médecin de débit. Diagnostique POURQUOI un MikroTik est lent (plafond CPU, port capé à
 * 100 M/s, file simple globale, FastTrack absent…) et corrige les causes saines.
 *
 * Les limites par forfait (hotspot user profile) sont seulement signalées, jamais corrigées.
 */
class SpeedDoctor(private val repo: RouterRepository) {

    /**
     * The declaration order matters: the report sorts findings by ordinal, and score weights only
     * BAD and WARN.
     */
    enum class Level { OK, INFO, WARN, BAD }

    /**
     * The part of id before the colon selects the branch in fix, and the part after it is the
     * router .id of the row to change. A non-null fixLabel is what lets isBandFix pick the finding
     * up.
     */
    data class Finding(
        val id: String,
        val level: Level,
        val title: String,
        val detail: String,
        /** Libellé du bouton de correction, null = pas d'auto-fix (information seule). */
        val fixLabel: String? = null
    )

    /**
     * fix reads wan from this snapshot for the duplex and link fixes instead of detecting the port
     * again.
     */
    data class Report(
        val board: String,
        val cpuLoad: Int,
        val cpuCount: Int,
        /** Débit mesuré depuis le routeur, Mb/s. null si indétectable. */
        val measuredMbps: Double?,
        /** Interface WAN détectée. */
        val wan: String?,
        /** Vitesse négociée du port WAN (ex "100Mbps"). */
        val wanRate: String,
        val findings: List<Finding>
    ) {
        /** Score de débit estimé 0..100, purement indicatif. */
        val score: Int get() = (100 - findings.sumOf {
            // Each BAD costs 30 points and each WARN costs 12. For example, two BAD and one WARN
            // give 100 - 72 = 28, and four BAD give -20, which coerceIn clamps to 0.
            when (it.level) { Level.BAD -> 30; Level.WARN -> 12; else -> 0 }
        }).coerceIn(0, 100)
    }

    /** Lance la mesure + le diagnostic. `measure` = s'il faut télécharger le fichier de test. */
    suspend fun diagnose(measure: Boolean = true): Report {
        // If the read fails, the list is empty and res is null, so board becomes "" and cpuCount
        // falls back to 1.
        val res = repo.listTable("/system/resource").getOrDefault(emptyList()).firstOrNull()
        val board = res?.get("board-name").orEmpty()
        val cpuCount = res?.get("cpu-count")?.toIntOrNull() ?: 1
        val findings = mutableListOf<Finding>()

        // ── Détection hotspot & WAN ───────────────────────────────────────────
        val hotspots = repo.listTable("/ip/hotspot").getOrDefault(emptyList())
        // A hotspot counts as active when any server row is not explicitly disabled. Only the
        // FastTrack decision at the end uses this.
        val hasHotspot = hotspots.any { it["disabled"] != "true" }
        val dhclient = repo.listTable("/ip/dhcp-client").getOrDefault(emptyList())
        // The WAN port is taken first from the interface of a DHCP client whose status is bound.
        var wan = dhclient.firstOrNull { it["status"] == "bound" }?.get("interface")
        if (wan == null) {
            wan = repo.listTable("/ip/route").getOrDefault(emptyList())
                .firstOrNull { it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" }
                ?.get("immediate-gw")?.substringAfter('%', "")?.ifBlank { null }
        }

        // ── Test de débit depuis le routeur ───────────────────────────────────
        val mbps = if (!measure) null else measureDownload()

        // ── Charge CPU (re-lue après le test) ─────────────────────────────────
        val cpuAfter = repo.listTable("/system/resource").getOrDefault(emptyList())
            .firstOrNull()?.get("cpu-load")?.toIntOrNull()
            ?: res?.get("cpu-load")?.toIntOrNull() ?: 0

        // ── Interprétation du test de débit ───────────────────────────────────
        when {
            // A failed measurement adds an INFO finding. When no measurement was requested, no
            // speed finding is added at all.
            mbps == null && measure -> findings += Finding("speed", Level.INFO,
                "Mesure du débit impossible",
                "Le routeur n'a pas pu télécharger le fichier de test (Internet coupé, DNS, " +
                    "ou mode appareil sans « fetch »).")
            // The title truncates to one decimal place: 47.86 becomes 478 / 10.0 = 47.8. Anything
            // under 30 Mb/s is a WARN.
            mbps != null -> findings += Finding(
                id = "speed",
                level = if (mbps < 30) Level.WARN else Level.OK,
                title = "Débit Internet du routeur : ${(mbps * 10).toInt() / 10.0} Mb/s",
                detail = if (mbps < 30)
                    "Faible : si Starlink/fibre promet plus, voyez les points ci-dessous (câble, port, processeur)."
                    else "Le routeur reçoit bien Internet. Si les clients ont moins, la limite " +
                        "est dans le réseau local (Wi-Fi, files, forfaits)."
            )
        }

        // ── Vitesse/duplex du port WAN ────────────────────────────────────────
        var wanRate = ""
        // runCatching swallows any failure of the monitor call or of parsing. wanRate then stays
        // "" if the failure happens before it is assigned.
        if (wan != null) runCatching {
            // With "once", monitor returns a single snapshot. The first row is read, and an empty
            // map is used when no row comes back.
            val mon = repo.callRaw("/interface/ethernet/monitor",
                mapOf("numbers" to wan, "once" to "")).getOrThrow().firstOrNull().orEmpty()
            wanRate = mon["rate"].orEmpty()
            val r = rateMbps(wanRate)
            // Half duplex is reported only when the field is literally "false". A missing field
            // adds nothing.
            if (mon["full-duplex"] == "false") findings += Finding("duplex", Level.BAD,
                "Port $wan en demi-duplex",
                "Le lien avec le modem/Starlink fonctionne en demi-duplex : débit fortement réduit. Changez le câble et réactivez l'auto-négociation.",
                fixLabel = "Réactiver l'auto-négociation")
            // The link ladder works like this: 10 Mb/s or less is BAD, up to 100 Mb/s depends on
            // the board, and any other readable rate is OK. "100Mbps" parses to 100 and lands in
            // the middle branch.
            if (r != null && r <= 10) findings += Finding("link", Level.BAD,
                "Port $wan à 10 Mb/s",
                "Câble abîmé ou mal serti : le débit ne peut pas dépasser 10 Mb/s. Changez le câble (catégorie 5e ou 6).",
                fixLabel = "Réactiver l'auto-négociation")
            else if (r != null && r <= 100) {
                // The board matches if its name contains any listed name, ignoring case. On these
                // boards the finding is only a WARN with no fix, because renegotiating cannot go
                // past 100 Mb/s.
                val fast = FAST_ETHERNET.any { board.contains(it, ignoreCase = true) }
                findings += Finding("link",
                    if (fast) Level.WARN else Level.BAD,
                    "Port $wan à 100 Mb/s",
                    if (fast) "Ce modèle ($board) n'a que des ports 100 Mb/s : impossible de dépasser ~95 Mb/s. Un routeur gigabit (hAP ax lite, hEX, RB5009) libère tout le débit Starlink."
                    else "Le port négocie à 100 Mb/s alors qu'il est gigabit : câble à 4 fils ou abîmé. Utilisez un câble 8 fils (cat. 5e/6).",
                    fixLabel = if (fast) null else "Réactiver l'auto-négociation")
            }
            else if (r != null) findings += Finding("link", Level.OK,
                "Port $wan à $wanRate", "Lien Internet correct.")
        }

        // ── CPU ───────────────────────────────────────────────────────────────
        if (cpuAfter >= 85) findings += Finding("cpu", Level.BAD,
            "Processeur saturé (${cpuAfter} %)",
            "Le routeur ($board, $cpuCount cœur(s)) est au maximum : c'est lui qui limite le débit. Réduisez les règles inutiles, ou passez à un modèle plus puissant.")
        else if (LIGHT_BOARDS.any { board.contains(it, ignoreCase = true) }) findings += Finding("board",
            Level.INFO, "Modèle d'entrée de gamme ($board)",
            "Avec un hotspot et beaucoup de clients, ce modèle plafonne souvent entre 30 et 80 Mb/s au total.")

        // ── Files d'attente simples ───────────────────────────────────────────
        val lans = repo.listTable("/ip/address").getOrDefault(emptyList())
            .mapNotNull { it["network"] }
        // Dynamic and disabled simple queues are skipped, so only static, active queues are
        // judged.
        repo.listTable("/queue/simple").getOrDefault(emptyList()).forEach { q ->
            if (q["dynamic"] == "true" || q["disabled"] == "true") return@forEach
            // Queues whose names start with "hs-" or "<" are excluded here.
            if (q["name"].orEmpty().startsWith("hs-") || q["name"].orEmpty().startsWith("<")) return@forEach
            // Queues without a positive max-limit are skipped, because maxLimitMbps gives null for
            // "0/0" or an empty value.
            val lim = maxLimitMbps(q["max-limit"]) ?: return@forEach
            // The target is kept as text and tested by substring, not parsed as addresses.
            val target = q["target"].orEmpty()
            val isLan = target.isBlank() || lans.any { lan -> target.contains(lan) } ||
                target.contains("/16") || target.contains("/24") || target.contains("bridge") ||
                target.contains("ether")
            // The limit is the larger of upload and download, so "20M/100M" gives 100, which is
            // below 150 and is flagged. The row's .id in the finding id lets fix disable exactly
            // this queue.
            if (isLan && lim < 150) findings += Finding("queue:${q[".id"]}", Level.BAD,
                "File « ${q["name"]} » plafonne à ${lim.toInt()} Mb/s",
                "Cette file s'applique à tout le réseau ($target) : personne ne peut dépasser ${lim.toInt()} Mb/s au total.",
                fixLabel = "Désactiver cette file")
        }

        // ── Arbre de files ────────────────────────────────────────────────────
        repo.listTable("/queue/tree").getOrDefault(emptyList()).forEach { q ->
            if (q["disabled"] == "true" || q["name"].orEmpty().startsWith("jpc-")) return@forEach
            // Tree queues with no positive limit are ignored, and so are those named with the
            // "jpc-" prefix, which the line above excludes.
            val lim = maxLimitMbps(q["max-limit"]) ?: return@forEach
            // A tree queue is flagged only under 150 Mb/s, and only when its parent is global, the
            // WAN port found earlier, or anything whose name contains "bridge".
            if (lim < 150 && (q["parent"] == "global" || q["parent"] == wan ||
                    q["parent"].orEmpty().contains("bridge"))) {
                // Unlike simple queues, this is only a WARN, because a global tree limit may match
                // the subscription on purpose.
                findings += Finding("tree:${q[".id"]}", Level.WARN,
                    "Arbre de files « ${q["name"]} » à ${lim.toInt()} Mb/s",
                    "Limite globale sur ${q["parent"]} : vérifiez qu'elle correspond bien à votre abonnement Internet.",
                    fixLabel = "Désactiver cette file")
            }
        }

        // ── Forfaits (informatif) ─────────────────────────────────────────────
        val rates = repo.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
            .mapNotNull { p -> p["rate-limit"]?.takeIf { it.isNotBlank() }?.let { "${p["name"]} : $it" } }
        // Only the first five profiles are listed. There is no fixLabel, so per-plan limits are
        // never changed.
        if (rates.isNotEmpty()) findings += Finding("rates", Level.INFO,
            "Débits par client (forfaits)",
            "Chaque client est limité selon son forfait : ${rates.take(5).joinToString(" · ")}. C'est normal : le total reste disponible pour tous.")

        // ── Profil hotspot plafonné : auto-corrigeable ───────────────────────
        // Un plafond sur le profil hotspot limite tous les clients, quel que soit leur forfait.
        val hsProfiles = repo.listTable("/ip/hotspot/profile").getOrDefault(emptyList())
        // Every hotspot server profile with a cap is flagged as BAD, with no 150 Mb/s threshold.
        hsProfiles.forEach { hp ->
            val rl = hp["rate-limit"].orEmpty().trim()
            // Only the first field of rate-limit is parsed: "10M/10M 20M/20M" gives "10M/10M",
            // which is 10.0. An empty rate-limit yields null.
            val lim = maxLimitMbps(rl.substringBefore(' '))
            // The lim > 0 check skips caps such as "0/0". The finding id carries the profile's
            // .id, which fix uses to clear rate-limit.
            if (rl.isNotEmpty() && lim != null && lim > 0) findings += Finding(
                "hsprofile:${hp[".id"]}", Level.BAD,
                "Profil hotspot « ${hp["name"]} » limité à $rl",
                "Ce plafond s'applique à TOUS les clients du hotspot, quel que soit leur forfait. " +
                    "Retirez-le : chaque jeton garde la vitesse de son forfait.",
                fixLabel = "Retirer ce plafond")
        }

        // files parentes des forfaits : sous 150 Mb/s, elles plafonnent ensemble tous les
        // clients du forfait
        val queues = repo.listTable("/queue/simple").getOrDefault(emptyList())
        // The user profiles are read again here, and each parent-queue is matched by name against
        // the simple queues read just above.
        val userProfiles = repo.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
        userProfiles.forEach { up ->
            val parent = up["parent-queue"].orEmpty().trim()
            // An empty value, "none" or "*0" all mean the profile has no parent queue.
            if (parent.isEmpty() || parent == "none" || parent == "*0") return@forEach
            // A parent name with no simple queue of that name is skipped silently.
            val q = queues.firstOrNull { it["name"] == parent } ?: return@forEach
            val lim = maxLimitMbps(q["max-limit"]) ?: return@forEach
            // The finding id holds the queue's .id rather than the profile's, so fix resets the
            // shared queue.
            if (lim < 150) findings += Finding("parentq:${q[".id"]}", Level.BAD,
                "Forfait « ${up["name"]} » sous une file de ${lim.toInt()} Mb/s",
                "Tous les clients de ce forfait se partagent ${lim.toInt()} Mb/s (file « $parent »). " +
                    "Libérez la file : chaque client garde sa limite individuelle.",
                fixLabel = "Libérer la file parente")
        }

        // ── Baux DHCP limités ─────────────────────────────────────────────────
        repo.listTable("/ip/dhcp-server/lease").getOrDefault(emptyList())
            .filter { !it["rate-limit"].isNullOrBlank() && it["dynamic"] != "true" }
            .let { statics ->
                if (statics.isNotEmpty()) findings += Finding("leases", Level.WARN,
                    "${statics.size} bail(s) DHCP avec limite de débit",
                    "Ces appareils sont bridés par leur bail DHCP (${statics.take(3).joinToString { "${it["address"] ?: "?"} ${it["rate-limit"]}" }}).",
                    fixLabel = "Retirer ces limites")
            }

        // ── Déchargement matériel ─────────────────────────────────────────────
        val bridgePorts = repo.listTable("/interface/bridge/port").getOrDefault(emptyList())
        // These are bridge ports on ether interfaces whose hw flag is explicitly "false" and which
        // are not disabled. fix selects the same set again when it runs.
        val softPorts = bridgePorts.filter { it["hw"] == "false" && it["disabled"] != "true" &&
            it["interface"].orEmpty().startsWith("ether") }
        // This finding is withheld while use-ip-firewall is "true" on the bridge. In that case the
        // bridgefw finding below is raised instead.
        if (softPorts.isNotEmpty() && bridgeFirewallOff()) findings += Finding("hwoffload", Level.WARN,
            "Déchargement matériel coupé sur ${softPorts.size} port(s)",
            "Ports ${softPorts.joinToString { it["interface"].orEmpty() }} : le trafic entre ces ports charge le processeur au lieu de la puce de commutation.",
            fixLabel = "Activer le déchargement matériel")

        // ── Wi-Fi ─────────────────────────────────────────────────────────────
        repo.listTable("/interface/wireless").getOrDefault(emptyList())
            .filter { it["disabled"] != "true" && it["interface-type"] != "virtual" }
            .forEach { w ->
                val band = w["band"].orEmpty(); val width = w["channel-width"].orEmpty()
                // A 2 GHz band with neither "/n" nor "onlyn" in its name is treated as b/g only.
                // "2ghz-b/g" and "2ghz-onlyg" match, while "2ghz-b/g/n" does not.
                if (band.contains("2ghz") && !band.contains("/n") && !band.contains("onlyn"))
                    // The finding id holds the interface .id, which fix uses to set both the band
                    // and the channel width.
                    findings += Finding("wband:${w[".id"]}", Level.BAD,
                        "Wi-Fi ${w["name"]} en mode b/g",
                        "Mode ancien limité à 54 Mb/s théoriques, soit ~22 Mb/s réels pour TOUS les clients Wi-Fi. Passez en b/g/n.",
                        fixLabel = "Passer en 2.4 GHz b/g/n, 20/40 MHz")
                else if (band.contains("2ghz") && width == "20mhz")
                    // A 2 GHz interface is reported for narrow width only when its width is
                    // exactly "20mhz".
                    findings += Finding("wwidth:${w[".id"]}", Level.WARN,
                        "Wi-Fi ${w["name"]} en canal 20 MHz",
                        "Canal étroit : environ moitié moins de débit. Le mode 20/40 MHz double la capacité si l'environnement le permet.",
                        fixLabel = "Passer en 20/40 MHz")
                else if (band.contains("5ghz") && (width == "20mhz" || width == "20/40mhz-Ce" || width == "20/40mhz-eC"))
                    // A 5 GHz interface is narrow if its width is "20mhz" or one of the two listed
                    // 20/40 variants. Both wwidth branches share one id prefix, and fix reads the
                    // band again to choose the new width.
                    findings += Finding("wwidth:${w[".id"]}", Level.WARN,
                        "Wi-Fi ${w["name"]} (5 GHz) en canal étroit",
                        "En 5 GHz, un canal 20/40/80 MHz offre bien plus de débit.",
                        fixLabel = "Passer en 20/40/80 MHz")
            }

        // ── Pare-feu du pont (use-ip-firewall) ────────────────────────────────
        val bfw = repo.listTable("/interface/bridge/settings").getOrDefault(emptyList()).firstOrNull()
        // Only the first settings row is read, and the finding appears only when the value is
        // exactly "true".
        if (bfw?.get("use-ip-firewall") == "true") findings += Finding("bridgefw", Level.WARN,
            "Pare-feu IP activé sur le pont",
            "Chaque paquet du pont passe par le pare-feu : forte charge processeur. À désactiver sauf besoin particulier.",
            fixLabel = "Désactiver use-ip-firewall")

        // ── FastTrack ─────────────────────────────────────────────────────────
        val filters = repo.listTable("/ip/firewall/filter").getOrDefault(emptyList())
        // FastTrack counts as present if any fasttrack-connection rule is not disabled.
        val hasFast = filters.any { it["action"] == "fasttrack-connection" && it["disabled"] != "true" }
        when {
            // The four cases are: no hotspot and no FastTrack gives a WARN with a fix; hotspot
            // with FastTrack gives an INFO; the two other combinations add nothing.
            !hasHotspot && !hasFast -> findings += Finding("fasttrack", Level.WARN,
                "FastTrack absent",
                "Sans FastTrack, chaque paquet passe par le pare-feu complet : le débit plafonne vite sur les petits modèles.",
                fixLabel = "Activer FastTrack")
            // This INFO has no fixLabel, and isBandFix excludes fasttrack anyway, so a hotspot is
            // never changed through this path.
            hasHotspot && hasFast -> findings += Finding("fasttrack", Level.INFO,
                "FastTrack et hotspot",
                "FastTrack est actif : les limites de débit par client du hotspot peuvent être contournées pour certaines connexions.")
        }

        // The all-clear finding is added only when there is no BAD or WARN. INFO findings may
        // still be listed next to it.
        if (findings.none { it.level == Level.BAD || it.level == Level.WARN }) findings += Finding(
            "allgood", Level.OK, "Aucun goulot d'étranglement détecté",
            "Le routeur transmet le débit reçu. Les écarts restants viennent du Wi-Fi des clients (distance, murs, appareils).")

        // The CPU load reported is the one read after the test. sortedBy is stable, so findings
        // end up ordered OK, INFO, WARN, BAD, keeping their detection order within each level.
        return Report(board, cpuAfter, cpuCount, mbps, wan, wanRate,
            findings.sortedBy { it.level.ordinal })
    }

    /**
     * Télécharge un gros fichier Cloudflare DEPUIS le routeur et déduit le débit du temps
     * écoulé. Best-effort : renvoie null si le mode d'appareil interdit « fetch » ou si
     * Internet est coupé.
     */
    suspend fun measureDownload(bytes: Int = 10_000_000): Double? = runCatching {
        // The router downloads the requested number of bytes from a public speed-test endpoint,
        // and keep-result "no" stops the file from being stored.
        val rows = repo.callRaw("/tool/fetch", mapOf(
            "url" to "https://speed.cloudflare.com/__down?bytes=$bytes",
            "keep-result" to "no",
            "check-certificate" to "no"
        )).getOrThrow()
        // The last row whose status is finished is preferred, with the last row of any kind as a
        // fallback.
        val fin = rows.lastOrNull { it["status"] == "finished" } ?: rows.lastOrNull()
        // A missing duration returns null from measureDownload directly.
        val dur = fin?.get("duration")?.let(::seconds) ?: return null
        // downloaded is read as KiB and converted to bytes. If it is missing, the requested size
        // is assumed instead.
        val got = fin?.get("downloaded")?.toDoubleOrNull()?.times(1024) ?: bytes.toDouble()
        // For example, 10,000,000 bytes over 4 s gives 80,000,000 bits / 4 / 1,000,000 = 20 Mb/s.
        // A zero duration gives null.
        if (dur <= 0) null else got * 8 / dur / 1_000_000
    }.getOrNull()

    // "0m27.411s" ou "00:00:27.411" → secondes
    private fun seconds(raw: String): Double {
        // This branch handles the colon form, which must be exactly h:m:s with fractional seconds
        // allowed.
        val t = Regex("""^(\d+):(\d+):(\d+(?:\.\d+)?)$""").find(raw)
        if (t != null) {
            val (h, m, s) = t.destructured
            // "00:00:27.411" gives 0 + 0 + 27.411.
            return h.toInt() * 3600 + m.toInt() * 60 + s.toDouble()
        }
        // This handles the unit form, where each number-and-unit pair is added to the total.
        var total = 0.0
        // "ms" is listed before "s" and "m", so "250ms" gives 0.25 rather than being read as
        // minutes.
        Regex("""(\d+(?:\.\d+)?)(ms|s|m|h)""").findAll(raw).forEach {
            val v = it.groupValues[1].toDouble()
            // "0m27.411s" gives 0 * 60 + 27.411 = 27.411. A "1h2m" value gives 3720.
            total += when (it.groupValues[2]) { "h" -> v * 3600; "m" -> v * 60; "s" -> v; else -> v / 1000 }
        }
        // Text with no matching pair gives 0.0, which measureDownload then turns into null.
        return total
    }

    /** Part des corrections « auto » du rapport sur la bande passante / le matériel seul
     *  (exclut FastTrack). => candidat à la correction globale. */
    fun isBandFix(f: Finding): Boolean =
        f.fixLabel != null && f.id != "fasttrack" &&
            (f.level == Level.BAD || f.level == Level.WARN)

    /**
     * « Ouvrir la bande passante en un coup » : applique d'un bloc toutes les corrections
     * retenues par [isBandFix] depuis le rapport déjà diagnostiqué (FastTrack exclu).
     * Retourne (corrigés, échecs détaillés). Réutilise [fix] point par point.
     */
    suspend fun openFullBand(report: Report): Pair<Int, List<String>> {
        // ok counts the findings that were corrected, and failed holds one "title : message" entry
        // for each failure.
        var ok = 0
        val failed = mutableListOf<String>()
        // Each finding is fixed on its own, so one failure never stops the ones after it.
        report.findings.filter { isBandFix(it) }.forEach { f ->
            fix(f, report).fold({ ok++ }, { failed += "${f.title} : ${it.message}" })
        }
        // The same finding may fail for a router-side reason even when it was valid at diagnosis
        // time, since nothing is checked again here.
        return ok to failed
    }

    /** Applique la correction d'un point du rapport. */
    suspend fun fix(f: Finding, report: Report): Result<Unit> = runCatching {
        // For ids with no colon, such as "leases", this gives "". Those branches do not use it.
        val id = f.id.substringAfter(':', "")
        when {
            // The queue is disabled rather than removed, so it can be turned back on.
            f.id.startsWith("queue:") ->
                repo.setRow("/queue/simple", id, mapOf("disabled" to "yes")).getOrThrow()
            f.id.startsWith("tree:") ->
                repo.setRow("/queue/tree", id, mapOf("disabled" to "yes")).getOrThrow()
            // profil hotspot : plafond retiré
            f.id.startsWith("hsprofile:") ->
                repo.setRow("/ip/hotspot/profile", id, mapOf("rate-limit" to "")).getOrThrow()
            // file parente d'un forfait : max-limit remis à 0/0 (illimité)
            f.id.startsWith("parentq:") ->
                repo.setRow("/queue/simple", id, mapOf("max-limit" to "0/0")).getOrThrow()
            // Leases are read again live, with the same filter that diagnose uses. The first
            // failing write aborts the rest through getOrThrow.
            f.id == "leases" -> repo.listTable("/ip/dhcp-server/lease")
                .getOrThrow()
                .filter { !it["rate-limit"].isNullOrBlank() && it["dynamic"] != "true" }
                .forEach { repo.setRow("/ip/dhcp-server/lease", it[".id"] ?: return@forEach,
                    mapOf("rate-limit" to "")).getOrThrow() }
            // Bridge ports are selected live in the same way as in diagnose, and hw is set to yes
            // on each one.
            f.id == "hwoffload" -> repo.listTable("/interface/bridge/port")
                .getOrThrow()
                .filter { it["hw"] == "false" && it["disabled"] != "true" &&
                    it["interface"].orEmpty().startsWith("ether") }
                .forEach { repo.setRow("/interface/bridge/port", it[".id"] ?: return@forEach,
                    mapOf("hw" to "yes")).getOrThrow() }
            // Both band and channel width are written in a single setRow.
            f.id.startsWith("wband:") ->
                repo.setRow("/interface/wireless", id,
                    mapOf("band" to "2ghz-b/g/n", "channel-width" to "20/40mhz-XX")).getOrThrow()
            // The interface is read again to learn its band. A 5 GHz band gets the wider value,
            // and any other band, or a missing row, gets the 20/40 value.
            f.id.startsWith("wwidth:") -> {
                val w = repo.listTable("/interface/wireless").getOrDefault(emptyList())
                    .firstOrNull { it[".id"] == id }
                val width = if (w?.get("band").orEmpty().contains("5ghz"))
                    "20/40/80mhz-XXXX" else "20/40mhz-XX"
                repo.setRow("/interface/wireless", id, mapOf("channel-width" to width)).getOrThrow()
            }
            // The bridge settings have no row id, so this uses a set command instead of setRow.
            f.id == "bridgefw" -> repo.runCommand(
                "/interface/bridge/settings/set", mapOf("use-ip-firewall" to "no")).getOrThrow()
            // Two rules are added, each placed before the first static forward rule. The result is
            // fasttrack, then accept, then that rule. When there is no such rule, both are
            // appended.
            f.id == "fasttrack" -> {
                // placé juste au-dessus de la première règle forward statique s'il y en a une
                val first = repo.listTable("/ip/firewall/filter").getOrDefault(emptyList())
                    .firstOrNull { it["chain"] == "forward" && it["dynamic"] != "true" }?.get(".id")
                repo.addRow("/ip/firewall/filter", buildMap {
                    put("chain", "forward"); put("action", "fasttrack-connection")
                    put("connection-state", "established,related"); put("comment", "jpc-speed fasttrack")
                    if (first != null) put("place-before", first)
                }).getOrThrow()
                repo.addRow("/ip/firewall/filter", buildMap {
                    put("chain", "forward"); put("action", "accept")
                    put("connection-state", "established,related"); put("comment", "jpc-speed accept")
                    if (first != null) put("place-before", first)
                }).getOrThrow()
            }
            // The port is looked up by the WAN name held in the report. Auto-negotiation must
            // succeed, while the advertise write tries two syntaxes and ignores a double failure.
            f.id == "duplex" || f.id == "link" -> {
                val wan = report.wan ?: error("Port Internet inconnu")
                val eth = repo.listTable("/interface/ethernet", mapOf("name" to wan))
                    .getOrThrow().firstOrNull()?.get(".id") ?: error("Port introuvable")
                repo.setRow("/interface/ethernet", eth, mapOf("auto-negotiation" to "yes")).getOrThrow()
                // annonce 10M/100M/1G en full-duplex, avec une seconde syntaxe en repli ;
                // un échec ici n'annule pas la correction
                runCatching { repo.setRow("/interface/ethernet", eth,
                    mapOf("advertise" to "10M-full,100M-full,1000M-full")).getOrThrow() }
                    .recoverCatching { repo.setRow("/interface/ethernet", eth,
                        mapOf("advertise" to "10M-baseT-full,100M-baseT-full,1G-baseT-full")).getOrThrow() }
            }
            else -> error("Pas de correction automatique pour ce point.")
        }
    }

    /**
     * This returns true unless the first settings row says exactly "true". A failed read also
     * gives true.
     */
    private suspend fun bridgeFirewallOff(): Boolean =
        repo.listTable("/interface/bridge/settings").getOrDefault(emptyList())
            .firstOrNull()?.get("use-ip-firewall") != "true"

    /**
     * The board lists are matched as case-insensitive substrings of board-name.
     */
    companion object {
        // modèles d'entrée de gamme
        private val LIGHT_BOARDS = listOf("hAP lite", "hAP mini", "RB941", "RB931", "RB951",
            "hEX lite", "RB750r2", "mAP lite", "RB750", "RB2011", "cAP lite", "hAP ac lite", "RB952")
        // boards à ports 100 M
        private val FAST_ETHERNET = listOf("hAP lite", "hAP mini", "RB941", "RB931",
            "hEX lite", "RB750r2", "mAP lite", "hAP ac lite", "RB952", "cAP lite")

        /** "100Mbps"/"1Gbps"/"10Gbps"/"2500Mbps" → Mb/s ; 0 pour les débits en kb/s ; null si illisible. */
        fun rateMbps(raw: String?): Int? {
            // The first number in the lowercased string is used, with g checked before m and m
            // before k. "2.5Gbps" gives 2500, "100Mbps" gives 100, and "10kbps" gives 0.
            raw ?: return null
            val s = raw.lowercase().replace(" ", "")
            val n = Regex("""(\d+(?:\.\d+)?)""").find(s)?.value?.toDoubleOrNull() ?: return null
            return when {
                "g" in s -> (n * 1000).toInt()   // Gbps / 10Gbps
                "m" in s -> n.toInt()            // Mbps
                "k" in s -> 0
                else -> n.toInt()
            }
        }

        /** max-limit "20M/20M" → plus gros des up/down en Mb/s ; null si 0/0 ou vide. */
        fun maxLimitMbps(raw: String?): Double? {
            // Each side of the slash is converted by its suffix: g × 1000, m as is, k ÷ 1000, and
            // a bare number ÷ 1,000,000 as bits. "512k/2M" gives 0.512 and 2.0.
            val parts = raw?.split('/')?.mapNotNull { p ->
                val t = p.trim().lowercase()
                val v = Regex("""(\d+(?:\.\d+)?)""").find(t)?.value?.toDoubleOrNull()
                    ?: return@mapNotNull null
                when {
                    t.endsWith("g") -> v * 1000
                    t.endsWith("m") -> v
                    t.endsWith("k") -> v / 1000
                    else -> v / 1_000_000
                }
            } ?: return null
            // Zero values are dropped, so "0/0", "" and null all give null. Otherwise the larger
            // side is returned.
            return parts.filter { it > 0 }.maxOrNull()
        }
    }
}
