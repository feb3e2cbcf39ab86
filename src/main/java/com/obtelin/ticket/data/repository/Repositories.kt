/*
 * Helpers that turn raw numbers and MikroTik duration strings into display values and minute
 * counts.
 */
package com.obtelin.ticket.data.repository

// Formate un nombre sans virgule flottante parasite (ex. 3.4210000000000003 -> 3.42).
internal fun fmtNum(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString()
    else Math.round(v * 100).let { it / 100.0 }.toString()

// Durée MikroTik ("3w2d1h5m9s", "12:00:00", "12h", "1d 02:03:04") -> minutes.
// Chaque composante est extraite individuellement (regex unitaire + hh:mm:ss),
// composantes additionnées quel que soit leur ordre/présence.
internal fun parseDurationMinutes(s: String): Long {
    val t = s.trim().lowercase()
    // An empty string, none, or 0s gives zero without running the regexes.
    if (t.isBlank() || t == "none" || t == "0s") return 0
    var minutes = 0L
    Regex("""(\d+)\s*([wdhms])""").findAll(t).forEach { m ->
        val v = m.groupValues[1].toLongOrNull() ?: 0L
        // Seconds are divided as integers, so 90s adds 1 minute and 59s adds nothing; for example,
        // 3w2d1h5m9s gives 30240+2880+60+5 = 33185.
        minutes += when (m.groupValues[2]) {
            "w" -> v * 7 * 24 * 60
            "d" -> v * 24 * 60
            "h" -> v * 60
            "m" -> v
            "s" -> v / 60
            else -> 0
        }
    }
    // Les secondes de la forme hh:mm:ss ne sont pas comptées.
    Regex("""(\d{1,2}):(\d{2}):(\d{2})""").find(t)?.let { m ->
        minutes += (m.groupValues[1].toLongOrNull() ?: 0) * 60 +
            (m.groupValues[2].toLongOrNull() ?: 0)
    }
    // For 1d 02:03:04, the unit pass gives 1440 and the clock pass gives 123, for a total of 1563
    // minutes.
    return minutes
}
