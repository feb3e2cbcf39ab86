/*
 * Turns router log lines into a per-router journal of ticket expirations, removals and unset-clock
 * warnings, stored as a JSON list in preferences. ingest reads the stored list through entries and
 * classifies each (time, message) pair with parse. It skips keys already stored or repeated within
 * the batch, dates each new entry with parseTime, then writes back the newest MAX entries and
 * marks the router as started. The started flag lets callers tell a first read from later ones,
 * and clear empties the list without touching that flag.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.prefs.AppPreferences
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Journal des expirations/suppressions jpc-guard, distillé depuis les logs
 * du routeur. Chaque événement est identifié par sa clé stable
 * `temps|message`. Persistance : blob JSON par routeur dans les préférences
 * ([AppPreferences.expiryJournalJson]).
 */
class ExpiryJournal(private val prefs: AppPreferences) {
    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode into Entry.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(Entry.serializer())

    /** Une expiration ou suppression d'ancien ticket (ou horloge non réglée). */
    @Serializable
    data class Entry(
        val key: String,
        val routerId: String,
        /** Login du ticket (vide pour "clock"). */
        val name: String,
        /** "expired" | "removed" | "clock". */
        val kind: String,
        /** Profil — "" si inconnu. */
        val profile: String = "",
        val atMs: Long,
    )

    /**
     * Any decoding failure yields an empty list, so the next ingest that writes replaces the
     * stored blob.
     */
    fun entries(routerId: String): List<Entry> = runCatching {
        json.decodeFromString(ser, prefs.expiryJournalJson(routerId))
    }.getOrElse { emptyList() }

    fun clear(routerId: String) = prefs.setExpiryJournalJson(routerId, "[]")

    /**
     * Distille les logs, les fusionne au journal (clé déjà vue ⇒ ignorée),
     * plafonne à [MAX] entrées les plus récentes. Renvoie les nouvelles
     * entrées et si c'était un **premier relevé**.
     */
    fun ingest(
        routerId: String,
        logs: List<Pair<String, String>>,
        profiles: Map<String, String>,
    ): Pair<List<Entry>, Boolean> {
        val old = entries(routerId)
        // Read before the write below, so the returned flag describes the state before this call.
        val first = !prefs.expiryJournalStarted(routerId)
        // Mutable so that a second identical time|message pair in the same batch finds the key
        // added by the first and is skipped.
        val known = old.mapTo(HashSet()) { it.key }
        // Captured once, so every entry of a batch is capped to the same instant.
        val now = Clock.System.now()
        val fresh = logs.mapNotNull { (time, msg) ->
            val (kind, name) = parse(msg) ?: return@mapNotNull null
            val key = "$time|$msg"
            if (key in known) return@mapNotNull null
            known += key
            Entry(
                key, routerId, name, kind,
                // Profil courant si connu, sinon dernier profil vu pour ce
                // login dans le journal, sinon vide.
                profile = profiles[name] ?: old.firstOrNull { it.name == name && it.profile.isNotBlank() }?.profile.orEmpty(),
                atMs = parseTime(time, now.toEpochMilliseconds()),
            )
        }
        // On a first read with no guard messages the list is still written so that the started
        // flag gets set.
        if (fresh.isNotEmpty() || first) {
            // New entries come first and sortedByDescending is stable, so they stay ahead of old
            // ones with the same timestamp. For example, 1990 stored plus 20 new entries keeps
            // 2000 and drops the 10 oldest.
            val merged = (fresh + old).sortedByDescending { it.atMs }.take(MAX)
            prefs.setExpiryJournalJson(routerId, json.encodeToString(ser, merged))
            prefs.setExpiryJournalStarted(routerId)
        }
        return fresh to first
    }

    companion object {
        /**
         * Per-router cap applied on every write in ingest.
         */
        const val MAX = 2000
        private val EXPIRE = Regex("""^jpc-guard: expire (.+)$""")
        private val REMOVE = Regex("""^jpc-guard: supprime (.+)$""")
        private const val CLOCK = "jpc-guard: horloge non reglee"
        private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

        /** (kind, name) pour un message guard, ou null si ce n'est pas guard. */
        fun parse(msg: String): Pair<String, String>? {
            val m = msg.trim()
            // The message is trimmed before matching, so "jpc-guard: expire bob " gives
            // ("expired", "bob").
            EXPIRE.find(m)?.let { return "expired" to it.groupValues[1].trim() }
            REMOVE.find(m)?.let { return "removed" to it.groupValues[1].trim() }
            // Prefix match, so text after the clock message still counts, and the name is empty.
            if (m.startsWith(CLOCK)) return "clock" to ""
            return null
        }

        /**
         * Parse le champ temps d'un log MikroTik : "13:19:29" (aujourd'hui),
         * "07-16 13:19:29" (mois-jour), "2026-07-16 13:19:29",
         * "jul/16/2026 13:19:29" (complet). Bornée au présent.
         */
        fun parseTime(raw: String, nowMs: Long, tz: TimeZone = TimeZone.currentSystemDefault()): Long {
            val today = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(tz).date
            val t = raw.trim()
            // Without an h:mm:ss group the time cannot be read, so the entry is dated now.
            val tm = Regex("""(\d{1,2}):(\d{2}):(\d{2})""").find(t) ?: return nowMs
            val (h, mi, s) = tm.destructured
            // Everything before the time is the date text, e.g. "jul/16/2026 13:19:29" gives
            // "jul/16/2026".
            val datePart = t.substring(0, tm.range.first).trim()
            var date = runCatching {
                when {
                    datePart.isEmpty() -> today
                    datePart.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")) -> LocalDate.parse(datePart)
                    // "07-16" becomes today's year, July 16. An impossible date such as "13-40"
                    // throws and falls back to today.
                    datePart.matches(Regex("""^\d{2}-\d{2}$""")) ->
                        LocalDate(today.year, datePart.take(2).toInt(), datePart.takeLast(2).toInt())
                    datePart.lowercase().matches(Regex("""^[a-z]{3}/\d{2}(/\d{4})?$""")) -> {
                        val p = datePart.lowercase().split('/')
                        // An unknown month name gives indexOf -1, so month 0, which LocalDate
                        // rejects, falling back to today.
                        LocalDate(p.getOrNull(2)?.toInt() ?: today.year, MONTHS.indexOf(p[0]) + 1, p[1].toInt())
                    }
                    else -> today
                }
            }.getOrDefault(today)
            // Sans année explicite, une date future est de l'année précédente
            // (ex. journal de décembre relu en janvier).
            if (date > today && !Regex("""\d{4}""").containsMatchIn(datePart)) {
                // With today at 2025-01-05, "12-31" first parses as 2025-12-31, which is after
                // today, so it becomes 2024-12-31.
                date = LocalDate(date.year - 1, date.monthNumber, date.dayOfMonth)
            }
            // Out-of-range time fields fall back to now, and the final cap keeps every entry from
            // being dated in the future.
            return runCatching {
                LocalDateTime(date.year, date.monthNumber, date.dayOfMonth, h.toInt(), mi.toInt(), s.toInt())
                    .toInstant(tz).toEpochMilliseconds()
            }.getOrDefault(nowMs).coerceAtMost(nowMs)
        }
    }
}
