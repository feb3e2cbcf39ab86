/*
 * Builds everything an app sends to a RouterOS router so that temporary access to a device closes
 * itself. The device's rules carry the ruleTag comment. schedulerParams reads the router's
 * reported date and time, adds the chosen minutes, and writes the expiry in the router's own date
 * style. It returns a one-shot scheduler whose on-event is closeScript. deviceIdOf reverses
 * schedulerName, so existing schedulers can be traced back to their devices.
 */
package com.obtelin.ticket.data.access

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Accès temporaire à un équipement, poussé directement sur le routeur.
 *
 * Les règles de l'accès portent le commentaire `jpc-dev-<id>`, puis un scheduler
 * RouterOS natif planifie une TÂCHE UNIQUE qui exécute le script de fermeture à
 * l'échéance — c'est ce scheduler qui ferme, pas l'application.
 *
 * Logique pure (tags, nommage du scheduler, dates/heures au format RouterOS,
 * script de fermeture idempotent) : testable sans réseau.
 */
object TempAccess {

    /** Durées proposées à l'ouverture (en minutes). `null` = permanent. */
    val DURATIONS: List<Pair<Int?, String>> = listOf(
        60 to "1 h",
        4 * 60 to "4 h",
        24 * 60 to "24 h",
        7 * 24 * 60 to "7 j",
        null to "Permanent",
    )

    /** État d'un accès. `expiresAt` = ISO, `null` = permanent. */
    data class State(val deviceId: Int, val expiresAt: String?, val closed: Boolean)

    /**
     * closeScript removes the scheduler by this exact name, and deviceIdOf repeats the literal
     * prefix, so any format change must be made in all three places.
     */
    fun schedulerName(deviceId: Int) = "jpc-temp-dev-$deviceId"

    /** Commentaire servant de tag aux règles de l'accès. */
    fun ruleTag(deviceId: Int) = "jpc-dev-$deviceId"

    /** Inverse de [schedulerName] : retrouve deviceId, `null` si le nom n'est pas le nôtre. */
    fun deviceIdOf(schedulerName: String?): Int? =
        schedulerName?.takeIf { it.startsWith("jpc-temp-dev-") }?.removePrefix("jpc-temp-dev-")?.toIntOrNull()

    /**
     * Index 0 is January: parsing adds 1 and formatting subtracts 1. The entries are lowercase to
     * match the lowercased input.
     */
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /**
     * Lit `start-date` + `start-time` tels que RouterOS les rapporte (suivant la
     * version/locale : ISO `yyyy-MM-dd` ou v6 `jan/02/2026`).
     */
    fun parseRouterDateTime(date: String, time: String): LocalDateTime? = runCatching {
        // Lowercasing lets "Jan/02/2026" match the MONTHS entries.
        val d = date.trim().lowercase()
        val localDate = if ("/" in d) {
            // For example, "jan/02/2026" splits into ["jan","02","2026"] and gives LocalDate(2026,
            // 1, 2). An unknown month name gives index -1, so month 0, which throws and ends as
            // null.
            val p = d.split("/")            // mon/day/year
            LocalDate(p[2].toInt(), MONTHS.indexOf(p[0]) + 1, p[1].toInt())
        } else LocalDate.parse(d)
        // "14:05" gives [14, 5] with the seconds defaulting to 0. A non-numeric part throws, and
        // runCatching turns that into null.
        val t = time.trim().split(":").map { it.toInt() }
        LocalDateTime(localDate.year, localDate.monthNumber, localDate.dayOfMonth, t[0], t.getOrElse(1) { 0 }, t.getOrElse(2) { 0 })
    }.getOrNull()

    /**
     * Formate une date au style attendu par le routeur (v6 `mon/dd/yyyy` ou ISO),
     * jour et mois sur 2 chiffres.
     */
    fun formatRouterDate(dt: LocalDateTime, v6Style: Boolean): String =
        if (v6Style) "${MONTHS[dt.monthNumber - 1]}/${dt.dayOfMonth.toString().padStart(2, '0')}/${dt.year}"
        else "${dt.year}-${dt.monthNumber.toString().padStart(2, '0')}-${dt.dayOfMonth.toString().padStart(2, '0')}"

    /** Heure au format `hh:mm:ss` (zéro-paddée). */
    fun formatRouterTime(dt: LocalDateTime): String = listOf(dt.hour, dt.minute, dt.second).joinToString(":") { it.toString().padStart(2, '0') }

    /**
     * The round trip through a UTC instant is plain clock arithmetic with no daylight-saving
     * jumps, and the date rolls over: 23:30 plus 60 minutes is 00:30 the next day.
     */
    fun plusMinutes(dt: LocalDateTime, minutes: Int): LocalDateTime =
        dt.toInstant(TimeZone.UTC).plus(minutes.toDuration(DurationUnit.MINUTES)).toLocalDateTime(TimeZone.UTC)

    /**
     * Script RouterOS de fermeture : désactive les règles nat et filter taguées,
     * journalise, puis supprime son propre scheduler (`/system scheduler remove`).
     * Idempotent : désactiver une règle déjà désactivée ou supprimer un scheduler
     * absent est inoffensif en RouterOS.
     */
    fun closeScript(deviceId: Int): String {
        val tag = ruleTag(deviceId)
        // The commands share one on-event string, separated by semicolons. They disable the nat
        // rules, then the filter rules, then log, and the scheduler deletes itself last.
        return "/ip firewall nat disable [find comment=\"$tag\"]; " +
            "/ip firewall filter disable [find comment=\"$tag\"]; " +
            ":log info \"obtelin: acces temporaire $tag ferme\"; " +
            "/system scheduler remove [find name=\"${schedulerName(deviceId)}\"]"
    }

    /**
     * Paramètres `/system/scheduler/add` pour une TÂCHE UNIQUE à l'échéance.
     * Retourne `null` si l'heure routeur ne se parse pas.
     */
    fun schedulerParams(deviceId: Int, routerDate: String, routerTime: String, minutes: Int): Map<String, String>? {
        // The expiry is counted from the router-reported time the caller passes in, not from the
        // device running this code.
        val now = parseRouterDateTime(routerDate, routerTime) ?: return null
        val end = plusMinutes(now, minutes)
        // The output keeps the input's style: "jan/02/2026" at 23:30 plus 60 minutes gives
        // "jan/03/2026" and "00:30:00".
        val v6 = "/" in routerDate
        // An interval of "0s" makes the task fire once, at start-date and start-time.
        return mapOf(
            "name" to schedulerName(deviceId),
            "start-date" to formatRouterDate(end, v6),
            "start-time" to formatRouterTime(end),
            "interval" to "0s",
            "on-event" to closeScript(deviceId),
            "comment" to "ObteLin : fermeture automatique de l'acces ${ruleTag(deviceId)}",
        )
    }
}
