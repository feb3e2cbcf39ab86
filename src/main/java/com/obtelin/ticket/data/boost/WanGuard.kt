/*
 * Turns RouterOS WAN-monitoring data into readable diagnostics and builds RouterOS script
 * fragments for it. History text from the jpc-wan-hist script passes through parseHistory, which
 * relies on seconds and epochDay, into WanEvent lists that stats and ispReport summarise using
 * duration. verdict classifies live gateway and Internet probe quality into a message and a likely
 * culprit. The private helpers assemble RouterOS command text: q quotes values, gwExpr and the
 * distance helpers pick DHCP or PPPoE client commands, and tg and hist emit notification and
 * history-append snippets. All logic lives in stateless companion functions.
 *
 * Generates the router-side script for a WAN watchdog, plus helpers around it. guardScript
 * assembles RouterOS script text whose state lives in :global variables, so each run continues the
 * counts of the previous one. That script probes connectivity and pins host routes for per-uplink
 * probes. It also raises or restores the primary's distance for failover, diagnoses the cause of
 * an outage, and climbs a recovery ladder keyed on the failure count. parseConfig and
 * configComment read and write the settings as a key=value comment, and parsePing and usefulLog
 * turn API rows into a PathQuality and a short translated log.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import kotlinx.datetime.LocalDate

/**
 * Surveillance WAN portée par le routeur : garde relancé toutes les 10 s par le planificateur,
 * historique des coupures, réparation automatique, redémarrage de secours et bascule sur une
 * seconde connexion.
 *
 * Garde Internet : gère sur le routeur le script, les tâches planifiées, les routes de sonde et
 * l'historique des coupures de la bascule entre connexions WAN.
 */
class WanGuard(private val ops: RouterOps) {

    companion object {
        const val SCRIPT = "jpc-wan-guard"
        /**
         * Name of the script whose source stores the history; hist repeats this name literally, so
         * both must change together.
         */
        const val HIST = "jpc-wan-hist"
        const val TASK = "jpc-wan-guard"
        const val BOOT = "jpc-wan-boot"
        const val PROBE1 = "jpc-wan-sonde1"
        const val PROBE2 = "jpc-wan-sonde2"
        const val PROBE_HOST1 = "9.9.9.9"
        const val PROBE_HOST2 = "149.112.112.112"

        /**
         * These names are how the guard finds its own entries on the router: scheduler tasks and
         * scripts by their name, and probe routes by their comment.
         */
        const val SCRIPT_NAME = "jpc-wan-guard"
        private const val BOOT_NAME = "jpc-wan-boot"
        const val HIST_NAME = "jpc-wan-hist"
        private const val SONDE_COMMENT1 = "jpc-wan-sonde1"
        private const val SONDE_COMMENT2 = "jpc-wan-sonde2"

        /**
         * Interface names are spliced into the script text, so only letters, digits and . _ < > -
         * are accepted; a space, quote, semicolon or $ makes the require in guardScript throw.
         */
        private val SAFE = Regex("""^[A-Za-z0-9._<>-]+$""")
        // Abréviations des mois des dates RouterOS (« jan/02/2024 »).
        private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

        /** Durée RouterOS (« 1w2d03:04:05 », « 5m30s »…) convertie en secondes ; 0 si vide. */
        fun seconds(v: String): Long {
            // Example: "1w2d03:04:05" gives 604800 + 172800 + 10800 + 240 + 5 = 788645; "5m30s"
            // gives 300 + 30 = 330.
            val t = v.trim()
            if (t.isBlank()) return 0L
            var total = 0L
            var rest = t
            Regex("(\\d+)w").find(rest)?.let {
                total += it.groupValues[1].toLong() * 604800
                rest = rest.replace(it.value, "")
            }
            Regex("(\\d+)d").find(rest)?.let {
                total += it.groupValues[1].toLong() * 86400
                rest = rest.replace(it.value, "")
            }
            // A clock part ends parsing at once, so any h/m/s suffixes after weeks and days are
            // ignored when it is present.
            Regex("(\\d+):(\\d+):(\\d+)").find(rest)?.let { hms ->
                return total + hms.groupValues[1].toLong() * 3600 +
                    hms.groupValues[2].toLong() * 60 +
                    hms.groupValues[3].toLong()
            }
            Regex("(\\d+)h").find(rest)?.let { total += it.groupValues[1].toLong() * 3600 }
            // « m » mais pas « ms » (millisecondes).
            Regex("(\\d+)m(?!s)").find(rest)?.let { total += it.groupValues[1].toLong() * 60 }
            Regex("(\\d+)s").find(rest)?.let { total += it.groupValues[1].toLong() }
            return total
        }

        /** Durée lisible (s, min, h, jours). */
        fun duration(s: Long): String = when {
            // Examples: 90 gives "1 min 30 s", 3725 gives "1 h 2 min", 90061 gives "1 j 1 h"; zero
            // remainders are omitted except in the day form.
            s < 60L -> "$s s"
            s < 3600L -> "${s / 60} min" + (if (s % 60 > 0L) " ${s % 60} s" else "")
            s < 86400L -> "${s / 3600} h" + (if (s % 3600 / 60 > 0L) " ${s % 3600 / 60} min" else "")
            else -> "${s / 86400} j ${s % 86400 / 3600} h"
        }

        /** Jour epoch d'une date « AAAA-MM-JJ » ou « mmm/jj/aaaa » ; null si illisible. */
        fun epochDay(at: String): Int? = runCatching {
            // Only the date part before the first space is kept, so "jan/02/2024 10:00:00" becomes
            // LocalDate(2024, 1, 2).
            val d = at.trim().substringBefore(' ')
            val date = if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(d)) {
                LocalDate.parse(d)
            } else {
                val p = d.split('/')
                // An unknown month yields index -1, hence month 0, which throws and makes
                // runCatching return null, as do missing fields or non-numeric parts.
                LocalDate(p[2].toInt(), MONTHS.indexOf(p[0].lowercase()) + 1, p[1].toInt())
            }
            date.toEpochDays()
        }.getOrNull()

        /** Historique « date|durée|cause|action; … » du script jpc-wan-hist. */
        fun parseHistory(src: String): List<WanEvent> = src.split(';').mapNotNull { e ->
            val p = e.trim().trimStart('#').split('|')
            // Entries with fewer than three fields or a blank date are dropped; the action field
            // is optional and defaults to empty, and an empty source yields an empty list.
            if (p.size >= 3 && p[0].isNotBlank()) {
                WanEvent(p[0].trim(), seconds(p[1]), WanCause.of(p[2]), p.getOrElse(3) { "" }.trim())
            } else {
                null
            }
        }

        /** Statistiques des coupures (hors bascules et retours), éventuellement à partir d'un jour donné. */
        fun stats(events: List<WanEvent>, fromDay: Int?): Stats {
            val cuts = events.filter {
                // When fromDay is given, events whose day is null compare as Int.MIN_VALUE and are
                // therefore excluded.
                it.cause !in setOf(WanCause.SWITCH, WanCause.BACK) &&
                    (fromDay == null || (it.day ?: Int.MIN_VALUE) >= fromDay)
            }
            // Returns count, total seconds, longest cut (0 when empty) and, per cause, a pair of
            // count and total seconds.
            return Stats(
                cuts.size,
                cuts.sumOf { it.seconds },
                cuts.maxOfOrNull { it.seconds } ?: 0L,
                cuts.groupBy { it.cause }.mapValues { (_, l) -> l.size to l.sumOf { it.seconds } },
            )
        }

        fun actionLabel(a: String): String = when (a.trim()) {
            "renouvellement" -> "adresse renouvelée"
            "reboot" -> "routeur redémarré"
            "" -> ""
            "poe" -> "antenne réalimentée (PoE)"
            "relance-port" -> "port relancé"
            else -> a
        }

        /** Diagnostic (texte, coupable probable) d'après la passerelle et la cible Internet. */
        fun verdict(gw: PathQuality?, net: PathQuality): Pair<String, String> {
            // A null gateway means no gateway measurement, so neither gateway case can fire and
            // the diagnosis rests on the Internet target alone.
            val gwBad = gw != null && gw.received > 0 && gw.lossPct >= 3
            val gwDead = gw != null && gw.received == 0
            // Branch order matters: total Internet loss is judged before gateway loss, then
            // Internet loss, jitter above 80 ms and average above 150 ms. Example: gateway
            // answering with 0 % loss and Internet at 5 % loss gives the radio signal or provider
            // verdict.
            return when {
                net.received == 0 && gwDead ->
                    "Ni l'antenne/modem ni Internet ne répondent : liaison coupée entre le routeur et l'antenne (câble, alimentation)." to
                        "antenne / câble"
                net.received == 0 ->
                    "L'antenne/modem répond mais Internet ne passe pas : panne chez le fournisseur ou antenne sans signal." to
                        "fournisseur ou signal"
                // gwBad implies gw is non-null, which the non-null assertion below relies on.
                gwBad ->
                    "Pertes dès l'antenne/modem (${gw!!.lossPct} %) : liaison instable entre le routeur et l'antenne (câble, PoE, port) ou antenne surchargée." to
                        "antenne / câble"
                net.lossPct >= 3 ->
                    "Liaison locale parfaite, mais ${net.lossPct} % de pertes vers Internet : signal radio faible ou fournisseur saturé." to
                        "signal ou fournisseur"
                (net.jitter ?: 0L) > 80L ->
                    "Pas de perte mais latence très variable (${net.jitter} ms) : saturation (activez le Booster) ou signal radio fluctuant." to
                        "saturation / signal"
                (net.avgMs ?: 0L) > 150L ->
                    "Connexion stable mais lente à répondre (${net.avgMs} ms) : liaison satellite/radio éloignée ou fournisseur." to
                        "fournisseur"
                else ->
                    "Connexion stable en ce moment : aucune perte, latence ${net.avgMs ?: "?"} ms." to "aucun"
            }
        }

        /** Rapport texte des coupures (hors bascules, retours et redémarrages) à transmettre au fournisseur. */
        fun ispReport(identity: String, events: List<WanEvent>, uplink: Uplink?): String {
            // Reboots are excluded here in addition to the switches and returns that stats already
            // skips.
            val cuts = events.filter { it.cause !in setOf(WanCause.SWITCH, WanCause.BACK, WanCause.REBOOT) }
            val s = stats(cuts, null)
            return buildString {
                appendLine("Rapport de coupures Internet — site $identity")
                uplink?.let { appendLine("Accès : ${it.label}, passerelle ${it.gateway.ifBlank { "?" }}") }
                appendLine("${s.count} coupure(s), durée totale ${duration(s.downSeconds)}, la plus longue ${duration(s.longest)}.")
                appendLine()
                // Only the last 40 cuts are listed, while the totals above cover every cut.
                cuts.takeLast(40).forEach {
                    appendLine("- ${it.at} : ${duration(it.seconds)} — ${it.cause.label}")
                }
                appendLine()
                appendLine("Mesures faites par le routeur toutes les 10 secondes (NetOrbit).")
            }
        }

        /**
         * Le script de la sentinelle.
         *  - Recovery échelonné : renouvellement DHCP/PPPoE → relance du port
         *    → (réalimentation PoE) → redémarrage du routeur.
         *  - Accès Internet sur demande : si le principal meurt ET que la
         *    sonde du secours répond, distance du principal ↑ + alerte —
         *    le trafic bascule SEUL sans qu'on clique.
         *  - Quand le principal revient : remise à la normale.
         *  - Compteurs en globales (mémoire vive).
         *  - :global + set/get = pas d'erreur de portée d'un cycle à l'autre.
         */
        fun guardScript(cfg: WanGuardConfig, pri: Uplink, backup: Uplink?): String {
            // Defense en profondeur : les noms deviennent ici du code de script.
            listOf(pri.client, pri.port, backup?.client ?: "", backup?.port ?: "")
                .filter { it.isNotBlank() }
                .forEach { require(it.matches(SAFE)) { "nom d'interface non pris en charge : $it" } }
            // Failover logic is emitted only when it is enabled and both uplinks allow it; with no
            // backup, the script only watches and recovers the primary.
            val fo = cfg.failover && backup != null && pri.canFailover && backup.canFailover
            val s = StringBuilder()
            // Compteurs conservés d'une exécution à l'autre : variables globales.
            s.append(":global jpcWanFail; :global jpcWanCause; :global jpcWanT0; ")
            s.append(":global jpcWanD0; :global jpcWanAct; :global jpcWanMicro; ")
            s.append(":global jpcWanPri; :global jpcWanBack; :global jpcTgMsg; ")
            // Globals are untyped after a boot; forcing the counters to 0 lets the later
            // arithmetic and comparisons work on the very first run.
            s.append(":if ([:typeof \$jpcWanFail] != \"num\") do={:set jpcWanFail 0}; ")
            s.append(":if ([:typeof \$jpcWanMicro] != \"num\") do={:set jpcWanMicro 0}; ")
            s.append(":if ([:typeof \$jpcWanPri] != \"num\") do={:set jpcWanPri 0}; ")
            s.append(":if ([:typeof \$jpcWanBack] != \"num\") do={:set jpcWanBack 0}; ")
            // Internet counts as up if either target answers one ping; the second target is tried
            // only while ok is still 0.
            s.append(":local ok 0; :foreach t in={\"1.1.1.1\";\"8.8.8.8\"} do={")
            s.append(":if (\$ok = 0) do={:if ([/ping \$t count=1] > 0) do={:set ok 1}}}; ")

            if (fo) {
                // Routes /32 des sondes, chacune via la passerelle de son accès.
                for ((u, tag, host) in listOf(
                    Triple(pri, "jpc-wan-sonde1", "9.9.9.9"),
                    Triple(backup!!, "jpc-wan-sonde2", "149.112.112.112"),
                )) {
                    // Each probe host gets a /32 route through its own uplink's gateway, so the
                    // two pings below test each path separately whatever the default route is. The
                    // route is added when missing and its gateway is rewritten when it has
                    // changed; errors are swallowed so a missing gateway never aborts the run.
                    s.append(":do {:local g [:tostr ${gwExpr(u)}]; ")
                    s.append(":local r [/ip route find comment=${'"'}$tag${'"'}]; ")
                    s.append(":if ([:len \$g] > 0) do={:if ([:len \$r] = 0) do={")
                    s.append("/ip route add dst-address=$host/32 gateway=\$g comment=${'"'}$tag${'"'}} else={")
                    s.append(":if ([:tostr [/ip route get [:pick \$r 0] gateway]] != \$g) do={")
                    s.append("/ip route set \$r gateway=\$g}}}} on-error={}; ")
                }
                // jpcWanPri counts consecutive runs where the primary probe failed, and jpcWanBack
                // counts consecutive runs where it answered; each one resets the other.
                s.append(":local p1 [/ping 9.9.9.9 count=1]; :local p2 [/ping 149.112.112.112 count=1]; ")
                s.append(":if (\$p1 = 0) do={:set jpcWanPri (\$jpcWanPri + 1); :set jpcWanBack 0} else={")
                s.append(":set jpcWanBack (\$jpcWanBack + 1); :set jpcWanPri 0}; ")
                // onb is true once the primary's distance is above 2, meaning the switch below was
                // already applied; if the read fails it stays false.
                s.append(":local onb false; :do {:set onb (${distGet(pri)} > 2)} on-error={}; ")
                // The switch happens after 3 straight primary failures, and only if the backup
                // probe answers, by raising the primary's distance to 5. Returning needs 6
                // straight successes, so a flapping link does not bounce traffic back and forth.
                s.append(":if (!\$onb and \$jpcWanPri >= 3 and \$p2 > 0) do={")
                s.append(":do {${distSet(pri, 5)}} on-error={}; ")
                s.append(":log warning \"jpc-wan: bascule sur l'acces de secours\"; ")
                s.append(hist("([/system clock get date] . \" \" . [/system clock get time] . \"|0|bascule|${backup!!.client}\")"))
                s.append("; ")
                s.append(tg("\"Internet: bascule sur l'acces de secours (${backup.client})\""))
                s.append("}; ")
                s.append(":if (\$onb and \$jpcWanBack >= 6) do={:do {${distSet(pri, 1)}} on-error={}; ")
                s.append(":log warning \"jpc-wan: retour sur l'acces principal\"; ")
                s.append(hist("([/system clock get date] . \" \" . [/system clock get time] . \"|0|retour|${pri.client}\")"))
                s.append("}; ")
            }

            // On the first failed run, the outage start is stamped with uptime for the duration
            // and with clock date and time for the history, and the last action is cleared.
            s.append(":if (\$ok = 0) do={:set jpcWanFail (\$jpcWanFail + 1); ")
            s.append(":if (\$jpcWanFail = 1) do={:set jpcWanT0 [/system resource get uptime]; ")
            s.append(":set jpcWanD0 ([/system clock get date] . \" \" . [/system clock get time]); ")
            s.append(":set jpcWanAct \"\"; :log warning \"jpc-wan: internet coupe\"}; ")
            // Diagnostic de la cause au 1er et au 3e échec consécutif.
            s.append(":if (\$jpcWanFail = 1 or \$jpcWanFail = 3) do={:local c \"fai\"; :do {")
            if (pri.port.isNotBlank())
                s.append(":if ([:len [/interface find name=${q(pri.port)}]] > 0) do={")
                    .append(":if (![/interface get [find name=${q(pri.port)}] running]) do={:set c \"lien\"}}; ")
            when (pri.kind) {
                "dhcp" -> s.append(":if (\$c = \"fai\") do={:if ([/ip dhcp-client get [find interface=${q(pri.client)}] status] != \"bound\") do={:set c \"dhcp\"}}; ")
                "pppoe" -> s.append(":if (\$c = \"fai\") do={:if (![/interface get [find name=${q(pri.client)}] running]) do={:set c \"pppoe\"}}; ")
            }
            // The gateway ping is skipped for PPPoE, and it uses two pings so a single lost packet
            // does not blame the gateway.
            if (cfg.gatewayPings && pri.kind != "pppoe") {
                s.append(":if (\$c = \"fai\") do={:local gw [:tostr ${gwExpr(pri)}]; ")
                s.append(":if ([:len \$gw] > 0) do={:if ([/ping \$gw count=2] = 0) do={:set c \"passerelle\"}}}; ")
            }
            s.append("} on-error={}; :set jpcWanCause \$c}} else={")
            // A single failed run followed by success is only counted as a micro-outage, with no
            // history or alert. Longer outages record their duration from jpcWanT0, the cause and
            // the last action.
            s.append(":if (\$jpcWanFail > 0) do={:if (\$jpcWanFail = 1) do={:set jpcWanMicro (\$jpcWanMicro + 1)} else={")
            s.append(":local dur ([/system resource get uptime] - \$jpcWanT0); ")
            s.append(hist("(\$jpcWanD0 . \"|\" . [:tostr \$dur] . \"|\" . \$jpcWanCause . \"|\" . \$jpcWanAct)"))
            s.append("; :log warning (\"jpc-wan: internet revenu apres \" . [:tostr \$dur] . ")
            s.append("\" (\" . \$jpcWanCause . \")\"); ")
            s.append(tg("\"Internet revenu apres \" . [:tostr \$dur] . \" (cause: \" . \$jpcWanCause . \")\""))
            s.append("}; ")
            // Every recovery flushes the DNS cache and resets jpcWanFail, so the next outage
            // restarts the ladder from step 1.
            s.append(":do {/ip dns cache flush} on-error={}; :set jpcWanFail 0}}; ")

            if (cfg.recover) {
                // With failover, the ladder follows primary-probe failures, because general
                // connectivity may stay up through the backup; otherwise it follows the general
                // failure count.
                val f = if (fo) "\$jpcWanPri" else "\$jpcWanFail"
                val renew = when (pri.kind) {
                    "dhcp" -> "/ip dhcp-client release [find interface=${q(pri.client)}]"
                    "pppoe" -> "/interface pppoe-client disable [find name=${q(pri.client)}]; :delay 2s; " +
                            "/interface pppoe-client enable [find name=${q(pri.client)}]"
                    else -> ""
                }
                if (renew.isNotBlank())
                    // Renewal fires at step 3 and then every 60 runs past 18, e.g. 60, 120, 180.
                    // DHCP is released, while PPPoE is disabled and then re-enabled 2 s later.
                    s.append(":if ($f = 3 or ($f > 18 and ($f % 60) = 0)) do={:do {$renew} on-error={}; ")
                        .append(":set jpcWanAct \"renouvellement\"; ")
                        .append(":log warning \"jpc-wan: renouvellement de l'acces\"}; ")
                // The port is bounced at step 9 only for Ethernet uplinks, and never when it is
                // also the backup's port, which would cut the backup too; the on-error branch
                // re-enables the port if a step after the disable failed.
                if (pri.ether && pri.port.isNotBlank() && pri.port != backup?.port)
                    s.append(":if ($f = 9) do={:do {/interface disable [find name=${q(pri.port)}]; ")
                        .append(":delay 3s; /interface enable [find name=${q(pri.port)}]} ")
                        .append("on-error={/interface enable [find name=${q(pri.port)}]}; ")
                        .append(":set jpcWanAct \"relance-port\"; ")
                        .append(":log warning \"jpc-wan: relance du port ${pri.port}\"}; ")
                // At step 18 the port's PoE output is power-cycled for 5 s.
                if (pri.poe && pri.port.isNotBlank())
                    s.append(":if ($f = 18) do={:do {/interface ethernet poe power-cycle ")
                        .append("[find name=${q(pri.port)}] duration=5s} on-error={}; ")
                        .append(":set jpcWanAct \"poe\"; ")
                        .append(":log warning \"jpc-wan: antenne realimentee (PoE)\"}; ")
                if (cfg.rebootAfterMin > 0) {
                    // The reboot threshold is counted in failed runs, six per configured minute,
                    // so 5 minutes gives n = 30. It always uses jpcWanFail and fires once, on the
                    // exact count; the 30 min uptime check keeps a freshly booted router from
                    // rebooting again at once.
                    val n = cfg.rebootAfterMin * 6
                    s.append(":if (\$jpcWanFail = $n and [/system resource get uptime] > 30m) do={")
                        .append(":log warning \"jpc-wan: redemarrage du routeur apres ${cfg.rebootAfterMin} min sans internet\"; ")
                    s.append(hist("(\$jpcWanD0 . \"|\" . [:tostr ([/system resource get uptime] - \$jpcWanT0)] . \"|\" . \$jpcWanCause . \"|reboot\")"))
                    s.append("; :delay 2s; /system reboot}; ")
                }
            }
            return s.toString().replace("¤", "$")
        }

        /**
         * Waits 20 s, then records a "redemarrage" history entry with a duration of 0.
         */
        fun bootScript(): String =
            ":delay 20s; ${hist("([/system clock get date] . \" \" . [/system clock get time] . \"|0|redemarrage|\")")}"
                .replace("¤", "$")

        // ── Lecture de la config (depuis le commentaire de la sentinelle) ─────

        fun parseConfig(comment: String): WanGuardConfig? {
            // Only comments carrying the marker are read; anything else returns null, meaning no
            // configuration.
            if (!comment.startsWith("jpc-wan-guard")) return null
            // Keys are single word characters and values run up to the next space, so "r=1 b=5"
            // gives r→1 and b→5; a repeated key keeps its last value.
            val m = Regex("""(\w)=([^ ]*)""").findAll(comment)
                .associate { it.groupValues[1] to it.groupValues[2] }
            // Missing keys fall back to off, 0 or empty, except gatewayPings, which stays on
            // unless g=0.
            return WanGuardConfig(
                recover = m["r"] == "1",
                rebootAfterMin = m["b"]?.toIntOrNull() ?: 0,
                failover = m["f"] == "1",
                primary = m["p"].orEmpty(),
                backup = m["s"].orEmpty(),
                gatewayPings = m["g"] != "0",
            )
        }

        /**
         * Writes the exact format parseConfig reads back; primary and backup must contain no
         * spaces, or parsing cuts them at the first one.
         */
        fun configComment(c: WanGuardConfig): String =
            "jpc-wan-guard r=${if (c.recover) 1 else 0} b=${c.rebootAfterMin} " +
                "f=${if (c.failover) 1 else 0} p=${c.primary} s=${c.backup} g=${if (c.gatewayPings) 1 else 0}"

        fun parsePing(rows: List<Map<String, String>>, target: String): PathQuality {
            // The summary row is the last one with a sent field. Without it, sent is the row count
            // and received is the number of rows with a time, e.g. 4 rows with 3 times give 3 of
            // 4.
            val last = rows.lastOrNull { it["sent"] != null }
            val sent = last?.get("sent")?.toIntOrNull() ?: rows.size
            val recv = last?.get("received")?.toIntOrNull() ?: rows.count { it["time"] != null }
            return PathQuality(target, sent, recv,
                NetBoost.pingMs(last?.get("avg-rtt")),
                NetBoost.pingMs(last?.get("min-rtt")),
                NetBoost.pingMs(last?.get("max-rtt")))
        }

        /** Journal épuré : garde ce qui concerne la connexion seulement. */
        fun usefulLog(rows: List<Map<String, String>>, ports: Set<String>): List<String> =
            rows.filter { r ->
                val m = r["message"].orEmpty()
                val t = r["topics"].orEmpty()
                // A row is kept when it is a watchdog message, a link change on one of the given
                // ports, a DHCP lost/bound/deconfigured event, any PPPoE topic, a reboot, or a
                // power failure; only the last 40 are kept.
                m.startsWith("jpc-wan") ||
                    ports.any { m.startsWith("$it link") } ||
                    (t.contains("dhcp") && (m.contains("lost") || m.contains("bound") ||
                        m.contains("deconfigured"))) ||
                    t.contains("pppoe") || m.contains("rebooted") ||
                    (m.lowercase().contains("power") && m.lowercase().contains("fail"))
            }.takeLast(40).map {
                // The watchdog prefix is dropped and common messages are translated; the time is
                // then put in front, separated by two spaces.
                val m = (it["message"] ?: "").replace("jpc-wan: ", "")
                    .replace("link down", "lien coupé")
                    .replace("link up", "lien rétabli")
                    .replace("internet coupe", "Internet coupé")
                    .replace("internet revenu apres", "Internet revenu après")
                (it["time"] ?: "") + "  " + m
            }


        /** Chaîne RouterOS entre guillemets, sans guillemets ni antislashs. */
        private fun q(s: String): String = "\"" + s.replace("\\", "").replace("\"", "") + "\""

        /**
         * For DHCP the gateway is read at script run time from the client; PPPoE uses the client
         * name; any other kind uses the stored gateway.
         */
        private fun gwExpr(u: Uplink): String = when (u.kind) {
            "dhcp" -> "[/ip dhcp-client get [find interface=${q(u.client)}] gateway]"
            "pppoe" -> q(u.client)
            else -> q(u.gateway)
        }

        /**
         * Every kind other than dhcp is addressed as a PPPoE client by name, while DHCP clients
         * are found by interface.
         */
        private fun distSet(u: Uplink, n: Int): String =
            if (u.kind == "dhcp") "/ip dhcp-client set [find interface=${q(u.client)}] default-route-distance=$n"
            else "/interface pppoe-client set [find name=${q(u.client)}] default-route-distance=$n"

        private fun distGet(u: Uplink): String =
            if (u.kind == "dhcp") "[/ip dhcp-client get [find interface=${q(u.client)}] default-route-distance]"
            else "[/interface pppoe-client get [find name=${q(u.client)}] default-route-distance]"

        /** Envoi Telegram via le script jpc-telegram, s'il existe et qu'aucun netwatch ne s'en charge déjà. */
        private fun tg(msg: String): String =
            ":if ([:len [/system script find name=\"jpc-telegram\"]] > 0 and [:len [/tool netwatch find comment=\"jpc-telegram\"]] = 0) do={:set jpcTgMsg (" +
                msg + "); /system script run jpc-telegram}"

        /** Ajout d'une entrée à l'historique jpc-wan-hist, limité à 3000 caractères (les plus anciennes sautent). */
        private fun hist(entry: String): String =
            ":do {:local h [/system script get [find name=\"jpc-wan-hist\"] source]; :set h (\u00a4h . $entry . \";\"); :while ([:len \u00a4h] > 3000) do={:set h [:pick \u00a4h ([:find \u00a4h \";\"] + 1) [:len \u00a4h]]}; /system script set [find name=\"jpc-wan-hist\"] source=\u00a4h} on-error={}"
    }

    /**
     * Builds a list of router uplinks from RouterOps table reads, trying DHCP clients first, then
     * PPPoE clients, and default static routes only when neither yields an entry. The interface map,
     * PoE port set and active-gateway list are read once up front and shared by every uplink built.
     * Ethernet uplinks then get a one-shot monitor query for rate and duplex before the list is
     * sorted.
     */
    suspend fun uplinks(): List<Uplink> {
        // Interfaces are keyed by name; a row without a name lands under "", and with duplicate
        // names the later row wins.
        val ifs = ops.rows("/interface").associateBy { it["name"] ?: "" }
        // PoE table may be missing on this router; treat a failure as "no PoE ports"
        val poe = runCatching { ops.rows("/interface/ethernet/poe") }.getOrDefault(emptyList())
            .filter { (it["poe-out"] ?: "auto-on") != "off" }
            .mapNotNull { it["name"] }.toSet()
        val routes = ops.rows("/ip/route").filter { it["dst-address"] == "0.0.0.0/0" }
        // Both gateway and immediate-gw of each active default route go in, with "" where a field
        // is missing.
        val activeGw = routes.filter { it["active"] == "true" }
            .flatMap { listOf(it["gateway"] ?: "", it["immediate-gw"] ?: "") }
        val out = mutableListOf<Uplink>()
        // DHCP clients
        for (r in ops.rows("/ip/dhcp-client").filter { it["disabled"] != "true" && it["add-default-route"] != "no" }) {
            val c = r["interface"] ?: ""; val gw = r["gateway"] ?: ""
            // The entry is built by buildUplink, which gets the client row, its gateway and the
            // shared lookups through the withInterfaceRow callback.
            out.add(withInterfaceRow(ifs, c) { row -> buildUplink(c, gw, r, poe, activeGw, ifs, row) })
        }
        // PPPoE clients
        for (r in ops.rows("/interface/pppoe-client").filter { it["disabled"] != "true" && it["add-default-route"] != "no" }) {
            val n = r["name"] ?: ""; val p = r["interface"] ?: ""
            out.add(Uplink("pppoe", n, p, n,
                if (r["running"] == "true") "connecté" else "déconnecté", r["running"] == "true",
                uplinksEther(ifs, p), p in poe,
                r["default-route-distance"]?.toIntOrNull() ?: 1,
                activeGw.any { it.contains(n) },
                ifs[p]?.get("link-downs")?.toLongOrNull() ?: 0L))
        }
        // Static routes, only when nothing else was found (dynamic routes excluded)
        if (out.isEmpty()) for (r in routes.filter { it["dynamic"] != "true" }) {
            val gw = r["gateway"] ?: ""; val imm = r["immediate-gw"] ?: ""
            val port = imm.substringAfter('%', "").ifBlank { ops.sides().wan.firstOrNull() ?: "" }
            out.add(Uplink("static", gw, port, gw,
                if (r["active"] == "true") "active" else "inactive",
                ifs[port]?.get("running") == "true", uplinksEther(ifs, port), port in poe,
                r["distance"]?.toIntOrNull() ?: 1, r["active"] == "true",
                ifs[port]?.get("link-downs")?.toLongOrNull() ?: 0L))
        }
        // Read link rate and duplex for Ethernet uplinks; keep the uplink unchanged on failure.
        val withSpeed = out.map { u ->
            if (!u.ether || u.port.isBlank()) return@map u
            // Any failure, including the error rethrown by getOrThrow, leaves the uplink
            // unchanged; an empty reply gives rate "" and fullDuplex null.
            runCatching {
                val m = ops.call("/interface/ethernet/monitor", mapOf("numbers" to u.port, "once" to ""))
                    .getOrThrow().firstOrNull() ?: emptyMap()
                u.copy(rate = m["rate"] ?: "", fullDuplex = m["full-duplex"]?.let { it == "true" })
            }.getOrDefault(u)
        }
        // Active uplinks come first, then lower distances, then faster link rates, and within
        // each group Ethernet uplinks come first.
        return withSpeed.sortedWith(compareBy({ inactiveKey(it) }, { distanceKey(it) }, { rateKey(it) }, { !it.ether }))
    }

    /** Sort key: faster rates order first; an unknown rate orders after every known one. */
    private fun rateKey(u: Uplink): Comparable<*> {
        val m = Regex("""^([\d.]+)([MG])bps""").find(u.rate) ?: return 0.0
        val v = m.groupValues[1].toDoubleOrNull() ?: 0.0
        return -(if (m.groupValues[2] == "G") v * 1000 else v)
    }

    private fun withInterfaceRow(
        ifs: Map<String, Map<String, String>>,
        p: String,
        f: (Map<String, String>) -> Uplink,
    ) = f(ifs[p].orEmpty())

    /**
     * Builds a DHCP-sourced `Uplink` from the interface's DHCP row, its default-route settings and
     * the current active interface and gateway sets.
     */
    private fun buildUplink(
        iface: String,
        gw: String,
        dr: Map<String, String>,
        activeIfaces: Set<String>,
        activeGws: List<String>,
        ifaces: Map<String, Map<String, String>>,
        dhcpRow: Map<String, String>,
    ): Uplink {
        val status = dr["status"].orEmpty()
        val running = dhcpRow["running"] == "true"
        val isEther = uplinksEther(ifaces, iface)
        val hasPoE = iface in activeIfaces
        // A missing or non-numeric distance falls back to 1.
        val routeDistance = dr["default-route-distance"]?.toIntOrNull() ?: 1
        // A prefix match, so any active gateway string that starts with `gw` marks it active; a
        // blank `gw` is never active.
        val gwIsActive = gw.isNotBlank() && activeGws.any { it.startsWith(gw) }
        val linkDowns = dhcpRow["link-downs"]?.toLongOrNull() ?: 0L
        return Uplink(
            kind = "dhcp",
            client = iface,
            port = iface,
            gateway = gw,
            status = status,
            running = running,
            ether = isEther,
            poe = hasPoE,
            distance = routeDistance,
            active = gwIsActive,
            linkDowns = linkDowns,
        )
    }

    private fun uplinksEther(ifaces: Map<String, Map<String, String>>, name: String): Boolean =
        // Decided by the interface's `type`, not by its name prefix.
        ifaces[name]?.get("type") in setOf("ether", "sfp", "bridge", "bonding", "wireless", "lte")

    /**
     * Sort key: `false` orders before `true`, so active uplinks come first.
     */
    private fun inactiveKey(u: Uplink): Comparable<*> = !u.active
    private fun distanceKey(u: Uplink): Comparable<*> = u.distance

    /**
     * Returns null when neither lookup finds the reading, including for an empty list.
     */
    private fun healthStatus(health: List<Map<String, String>>, name: String): String? {
        // Row keyed by `name` with the reading in `value`.
        health.firstOrNull { it["name"] == name }?.get("value")?.let { return it }
        // Fallback: first row holding the reading under the name as a column.
        return health.firstOrNull()?.get(name)
    }

    private fun entryKey(line: String, speed: String): String {
        // The text before the first "(", trimmed, or the whole trimmed line when there is none.
        val key = line.substringBefore("(").trim()
        val hex = Regex("^[0-9A-F]{8,}$")
        // The key is replaced by `speed` only when it is 8 or more uppercase hex characters
        // followed by "(", e.g. "0A1B2C3D (x)" gives `speed` while "ether1 (x)" gives "ether1".
        return if (line.contains("(") && key.matches(hex)) speed else key
    }

    /**
     * Builds a one-shot snapshot of the router for the WAN guard by reading rows through RouterOps and
     * folding them into a WanGuardStatus. Reads of the script environment, health and log are wrapped
     * in runCatching, so their failures become empty data, while failures reading scripts, resources,
     * clock or uplinks reach the caller. Uplink ports are gathered before the log is read, and the
     * guard script's comment supplies the config that picks the primary uplink.
     */
    // 路由器關鍵資訊：腳本 + 環境（連續失敗）+ 系統資源 + 硬體健康 + 系統時鐘 + uplink + log。
    suspend fun status(): WanGuardStatus {
        val scripts = ops.rows("/system/script")
        val guard = scripts.firstOrNull { it["name"] == "jpc-wan-guard" }
        val histSrc = scripts.firstOrNull { it["name"] == "jpc-wan-hist" }?.get("source").orEmpty()
        // If a variable name repeats, associate keeps the last row's value, and a missing name or
        // value becomes an empty string.
        val env = runCatching { ops.rows("/system/script/environment") }
            .getOrDefault(emptyList()).associate { (it["name"] ?: "") to (it["value"] ?: "") }
        // jpcWanFail：連續失敗次數；≥2 才判定斷線
        val failCount = env["jpcWanFail"]?.toIntOrNull() ?: 0
        val res = ops.rows("/system/resource").firstOrNull().orEmpty()
        val health = runCatching { ops.rows("/system/health") }.getOrDefault(emptyList())
        val clock = ops.rows("/system/clock").firstOrNull().orEmpty()
        val links = uplinks()
        val ports = links.map { it.port }.filter { it.isNotBlank() }.toSet()
        val log = runCatching { usefulLog(ops.rows("/log"), ports) }
            .getOrDefault(emptyList())
        val config = guard?.get("comment")?.let { parseConfig(it) }
        // If the config is null or no uplink client matches it, primaryLink is null, so onBackup
        // stays false.
        val primaryLink = links.firstOrNull { it.client == config?.primary }
        val history = parseHistory(histSrc)
        val live = WanLive(
            down = failCount >= 2,
            fails = failCount,
            cause = env["jpcWanCause"]?.let { WanCause.of(it) },
            micro = env["jpcWanMicro"]?.toIntOrNull() ?: 0,
            // 主線實際運作在更遠 hop（>2）＝卡在備援才提示
            onBackup = primaryLink != null && primaryLink.distance > 2,
        )
        val totalMemory = res["total-memory"]?.toLongOrNull()
        val freeMemory = res["free-memory"]?.toLongOrNull()
        // memFreePct is set only when both memory values parse and the total is positive, so
        // 32000000 free of 128000000 gives 25, with integer division truncating.
        return WanGuardStatus(
            installed = guard != null,
            config = config,
            uplinks = links,
            events = history,
            live = live,
            uptime = res["uptime"].orEmpty(),
            cpu = res["cpu-load"]?.toIntOrNull(),
            memFreePct = if (freeMemory != null) totalMemory?.takeIf { it > 0 }?.let { (freeMemory * 100 / it).toInt() } else null,
            temperature = healthStatus(health, "temperature").orEmpty(),
            voltage = healthStatus(health, "voltage").orEmpty(),
            clockDay = epochDay("${clock["date"].orEmpty()} ${clock["time"].orEmpty()}"),
            logs = log,
        )
    }

    // Pings the gateway when it is a plain IPv4 address, pings 1.1.1.1, then combines both results.
    suspend fun quality(u: Uplink?): QualityReport {
        // A hostname or a null uplink leaves gw null, so only the internet ping is judged.
        val gwIp = u?.gateway?.takeIf { Regex("""^\d+\.\d+\.\d+\.\d+$""").matches(it) }
        // A failed call turns into empty rows, which parsePing still receives.
        val gw = gwIp?.let { ip ->
            val rows = ops.call(
                "/ping",
                mapOf("address" to ip, "count" to "25", "interval" to "200ms")
            ).getOrElse { emptyList() }
            parsePing(rows, ip)
        }
        val net = parsePing(
            ops.call(
                "/ping",
                mapOf("address" to "1.1.1.1", "count" to "25", "interval" to "200ms")
            ).getOrElse { emptyList() },
            "1.1.1.1"
        )
        // gateway “mort” mais internet OK = simple ping bloqué (antenne/modem) → on l'ignore
        val gwUsable = gw?.takeIf { !(it.received == 0 && net.received > 0) }
        val (v, who) = verdict(gwUsable, net)
        // si on a écarté un gateway injoignable, on l'explique à l'utilisateur
        val verdict = if (gw != null && gwUsable == null)
            "$v (l'antenne/modem ne répond pas au ping : normal pour certains modèles)" else v
        // gw is kept as measured, even when verdict ignored it.
        return QualityReport(gw, net, verdict, who)
    }

    /*
     * Installs a router-side internet guard and returns a French summary of what was set up. It
     * resolves the primary and optional backup uplink from the detected list, then pings the primary
     * gateway to decide whether the guard pings it when classifying a cut. It then writes scripts
     * and scheduler entries through RouterOps, retrying the guard script without reboot rights if
     * the first write fails. The
     * summary is built from the resolved copy of the configuration, not from the caller's original.
     */
    /** Installe le garde sur le routeur et renvoie un résumé de ce qui a été posé. */
    suspend fun install(cfg: WanGuardConfig): String {
        val ups = uplinks()
        // The configured primary client is used if it is present; otherwise the first detected
        // uplink is used. If the list is empty, the install throws before anything is written.
        val pri = ups.firstOrNull { it.client == cfg.primary } ?: ups.firstOrNull()
            ?: error("aucun accès Internet détecté (client DHCP, PPPoE ou route par défaut)")
        val backup = if (cfg.failover) {
            // The backup must match the configured client and differ from the primary's client.
            // With failover off, the backup setting is ignored.
            ups.firstOrNull { it.client == cfg.backup && it.client != pri.client }
                ?: error("choisissez l'accès de secours")
        } else null
        require(backup == null || (pri.canFailover && backup.canFailover)) {
            "la bascule automatique demande deux accès DHCP ou PPPoE"
        }

        // On note si l'antenne/modem répond au ping au moment de l'installation. Sans passerelle
        // IPv4, ou si le ping lui-même échoue, on la suppose joignable.
        val gw = pri.gateway.takeIf { Regex("""^\d+\.\d+\.\d+\.\d+$""").matches(it) }
        // This is false only when the ping succeeds and receives no replies. A gateway that is not
        // a dotted IPv4 address, or a failing ping call, both yield true.
        val hasUsbPwr = gw == null || runCatching {
            parsePing(ops.call("/ping", mapOf("address" to gw, "count" to "3")).getOrThrow(), gw).received > 0
        }.getOrDefault(true)

        // Every later step uses this copy, so a fallback primary choice or a failed ping is what
        // gets installed and reported.
        val c = cfg.copy(primary = pri.client, backup = backup?.client ?: "", gatewayPings = cfg.gatewayPings && hasUsbPwr)
        val script = guardScript(c, pri, backup)
        // This runs before any add below, so it always precedes creating the guard and scheduler
        // entries.
        removeTasks(keepHistory = true)

        // Script d'historique, créé s'il manque.
        val hasHist = ops.rows("/system/script").any { it["name"] == "jpc-wan-hist" }
        // Because the history script is created only when missing, an existing one keeps its
        // content across reinstalls.
        if (!hasHist) ops.add("/system/script", mapOf(
            "name" to "jpc-wan-hist", "source" to "#",
            "comment" to "Acme : historique des coupures Internet",
        )).getOrThrow()

        val pol = "read,write,test,policy" + (if (c.rebootAfterMin > 0) ",reboot" else "")
        val withReboot = ops.add("/system/script", mapOf(
            "name" to "jpc-wan-guard", "source" to script,
            "policy" to pol, "comment" to configComment(c),
        ))
        // True means reboot was requested but not installed. Any failure of the first add with a
        // positive delay triggers the retry. With a zero delay, the failure is rethrown by
        // getOrThrow.
        val rebootConfirmed = withReboot.isFailure && c.rebootAfterMin > 0
        if (rebootConfirmed) {
            // Le compte n'a pas le droit « reboot » : on réinstalle le garde sans redémarrage
            // de secours.
            val py = c.copy(rebootAfterMin = 0)
            ops.add("/system/script", mapOf(
                "name" to "jpc-wan-guard", "source" to guardScript(py, pri, backup),
                "policy" to "read,write,test,policy", "comment" to configComment(py),
            )).getOrThrow()
        } else withReboot.getOrThrow()

        // The scheduler gets reboot rights only if the installed guard kept them. For example, a
        // 5-minute delay with a failed first add gives the policy without reboot.
        val runPol = if (c.rebootAfterMin > 0 && !rebootConfirmed)
            "read,write,test,policy,reboot" else "read,write,test,policy"
        ops.add("/system/scheduler", mapOf(
            "name" to "jpc-wan-guard", "interval" to "10s",
            "start-time" to "startup",
            "on-event" to "/system script run jpc-wan-guard",
            "policy" to runPol, "comment" to "Acme : garde Internet")).getOrThrow()
        ops.add("/system/scheduler", mapOf(
            "name" to "jpc-wan-boot", "start-time" to "startup",
            "on-event" to bootScript(),
            "policy" to "read,write,test",
            "comment" to "Acme : note des redemarrages")).getOrThrow()
        // Distances are set only when there is a backup. Distance 1 for the primary and 2 for the
        // backup make the primary's route preferred.
        if (backup != null) { setDistance(pri, 1); setDistance(backup, 2) }

        // Active le watchdog matériel du routeur s'il existe ; un échec n'empêche pas
        // l'installation.
        runCatching {
            // The watchdog timer is enabled only when the router lists a watchdog entry. Errors
            // here are swallowed by runCatching.
            val wd = ops.rows("/system/watchdog").firstOrNull()
            if (wd != null) ops.call("/system/watchdog/set", mapOf("watchdog-timer" to "yes"))
        }

        // Each clause mirrors a decision made above. For example, a failed reboot write yields the
        // "not installed" sentence instead of the reboot delay.
        return buildString {
            append("Garde Internet active sur ${pri.label} : vérification toutes les 10 s, cause de chaque coupure notée")
            if (c.recover) append(", réparation automatique (renouvellement, relance du port${if (pri.poe) ", PoE de l'antenne" else ""})")
            if (backup != null) append(", bascule sur ${backup.label} si le principal ne transmet plus Internet")
            if (c.rebootAfterMin > 0 && !rebootConfirmed)
                append(", redémarrage après ${c.rebootAfterMin} min sans Internet")
            if (rebootConfirmed)
                append(". Redémarrage automatique non installé : le compte utilisé n'a pas le droit « reboot »")
            if (!hasUsbPwr)
                append(". L'antenne/modem ne répond pas au ping : sa panne sera classée « fournisseur ou antenne »")
        }
    }

    /** Inscrit la distance de route par défaut [n] sur le client DHCP ou PPPoE de l'uplink [u]. */
    private suspend fun setDistance(u: Uplink, n: Int) {
        // The client is found by its interface field under DHCP and by its name under PPPoE,
        // matching the keys used in uplinks.
        val (path, key) = if (u.kind == "dhcp") "/ip/dhcp-client" to "interface" else "/interface/pppoe-client" to "name"
        // Nothing is written when no client matches.
        ops.rows(path).firstOrNull { it[key] == u.client }?.get(".id")?.let {
            ops.set(path, it, mapOf("default-route-distance" to n.toString()))
        }
    }

    /** Supprime les tâches planifiées, le script et les routes de sonde de la garde ; l'historique reste si [keepHistory]. */
    private suspend fun removeTasks(keepHistory: Boolean) {
        ops.rows("/system/scheduler").filter { it["name"] == SCRIPT_NAME || it["name"] == BOOT_NAME }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/scheduler", id).getOrThrow() } }
        ops.rows("/system/script")
            .filter { it["name"] == SCRIPT_NAME || (!keepHistory && it["name"] == HIST_NAME) }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/script", id) } }
        // Probe routes carry no name, so they are found by their comment.
        ops.rows("/ip/route").filter { it["comment"] == SONDE_COMMENT1 || it["comment"] == SONDE_COMMENT2 }
            .forEach { it[".id"]?.let { id -> ops.remove("/ip/route", id) } }
    }

    suspend fun uninstall(): String {
        // The config must be read before removeTasks deletes the script that holds it in its
        // comment.
        val cfg = ops.rows("/system/script").firstOrNull { it["name"] == SCRIPT_NAME }?.get("comment")?.let { parseConfig(it) }
        // With failover on, the primary client's route distance is set back to 1 before the
        // guard's tasks are removed.
        if (cfg?.failover == true) uplinks().firstOrNull { it.client == cfg.primary }?.let { setDistance(it, 1) } // primaire d=1
        removeTasks(keepHistory = true)
        return "Garde Internet retirée (l'historique des coupures est conservé)"
    }

    /** Remet le journal des bascules à zéro (supprime l'historique conservé). */
    suspend fun clearHistory(): String {
        // The history script is kept and its source is overwritten with "#" instead. Nothing
        // happens when that script does not exist.
        ops.rows("/system/script").firstOrNull { it["name"] == HIST_NAME }?.get(".id")?.let { ops.set("/system/script", it, mapOf("source" to "#")) }
        return "Historique des coupures effacé"
    }
}
