/*
 * Turns RouterOS WAN-monitoring data into readable diagnostics and builds RouterOS script
 * fragments for it. History text from the jpc-wan-hist script passes through parseHistory, which
 * relies on seconds and epochDay, into WanEvent lists that stats and ispReport summarise using
 * duration. verdict classifies live gateway and Internet probe quality into a message and a likely
 * culprit. The private helpers assemble RouterOS command text: q quotes values, gwExpr and the
 * distance helpers pick DHCP or PPPoE client commands, and tg and hist emit notification and
 * history-append snippets. All logic lives in stateless companion functions.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps
import kotlinx.datetime.LocalDate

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
}
