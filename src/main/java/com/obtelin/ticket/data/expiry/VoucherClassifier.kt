/*
 * Sorts one hotspot user row, given as a string map, into a VoucherHealth state from its comment,
 * disabled flag, uptime and byte counters, limit-uptime, and whether its profile's ProfileEngine
 * has a marker. Expiry dates come from the comment, either as ISO text read by parseIso or as
 * month-name text read by parseLegacy, and formatIso writes the ISO form back. classify tests a
 * "jpx " prefix first, then the disabled flag, then empty or batch-style comments, then dates, so
 * earlier cases win.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.routeros.MikrotikScripts
import kotlinx.datetime.LocalDateTime

/**
 * Pure voucher classification with no I/O: hotspot user rows are sorted
 * into [VoucherHealth] states from their comment, counters and profile.
 */
object VoucherClassifier {
    private val months = listOf(
        "jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec",
    )

    private val isoRegex = Regex("""^(\d{4})-(\d{2})-(\d{2}) (\d{2}):(\d{2})(?::(\d{2}))?""")
    /**
     * Month name, day, then any non-space year text; the year is checked later, not by the
     * pattern.
     */
    private val legacyRegex = Regex("""^([a-z]{3})/(\d{2})/([^ ]*) (\d{2}):(\d{2})(?::(\d{2}))?""")
    /**
     * Matched against the lowercased comment; group 1 (two to four digits) and group 2 (three
     * dot-separated digit pairs) fill the last two VoucherCheck fields.
     */
    private val batchRegex = Regex("""^(?:vc|up)-(\d{2,4})-(\d{2}\.\d{2}\.\d{2})""")

    // The seconds group is optional, so "yyyy-MM-dd HH:MM" is read as well;
    // missing seconds default to 0.
    fun parseIso(comment: String): LocalDateTime? {
        val m = isoRegex.find(comment.trim()) ?: return null
        val g = m.groupValues
        return runCatching {
            // runCatching turns an impossible date such as 2025-02-30 into null instead of
            // throwing.
            LocalDateTime(g[1].toInt(), g[2].toInt(), g[3].toInt(),
                g[4].toInt(), g[5].toInt(), g[6].ifBlank { "0" }.toInt())
        }.getOrNull()
    }

    fun parseLegacy(comment: String, fallbackYear: Int): LocalDateTime? {
        val m = legacyRegex.find(comment.trim().lowercase()) ?: return null
        val g = m.groupValues
        // indexOf gives -1 for an unknown month name, which becomes 0 and is rejected.
        val month = months.indexOf(g[1]) + 1
        if (month == 0) return null
        // Example: "mar/05/25 14:30" captures year "25", outside 2000..2100, so fallbackYear is
        // used; "mar/05/2025 14:30" gives 2025-03-05 14:30:00.
        val year = g[3].toIntOrNull()?.takeIf { it in 2000..2100 } ?: fallbackYear
        return runCatching {
            LocalDateTime(year, month, g[2].toInt(),
                g[4].toInt(), g[5].toInt(), g[6].ifBlank { "0" }.toInt())
        }.getOrNull()
    }

    /**
     * Always writes seconds, so the output parses back through parseIso.
     */
    fun formatIso(d: LocalDateTime): String =
        "${d.year.toString().padStart(4, '0')}-${d.monthNumber.pad()}-${d.dayOfMonth.pad()} " +
            "${d.hour.pad()}:${d.minute.pad()}:${d.second.pad()}"

    private fun Int.pad() = toString().padStart(2, '0')

    /**
     * A null value is passed on as an empty string.
     */
    fun durationSeconds(value: String?): Long =
        MikrotikScripts.validitySeconds(value.orEmpty())

    /** Classifies one hotspot user row. Returns null for rows without a
     *  name and for the default-trial user. */
    fun classify(
        row: Map<String, String>,
        profiles: Map<String, ProfileEngine>,
        now: LocalDateTime?,
    ): VoucherCheck? {
        val name = row["name"]?.takeIf { it.isNotBlank() } ?: return null
        if (name == "default-trial") return null

        val comment = row["comment"].orEmpty().trim()
        // Despite its name, upper holds the lowercased comment, so every prefix check is
        // case-insensitive.
        val upper = comment.lowercase()
        val isDisabled = row["disabled"] == "true"
        val uptimeSec = durationSeconds(row["uptime"])
        val bytes = (row["bytes-in"]?.toLongOrNull() ?: 0L) +
            (row["bytes-out"]?.toLongOrNull() ?: 0L)
        val profile = row["profile"].orEmpty().ifBlank { "default" }
        val engine = profiles[profile]
        val limitUptime = row["limit-uptime"].orEmpty()
        // A limit-uptime counts as a static engine only when set, not "1s", and converting to a
        // positive duration.
        val staticEngine = limitUptime.isNotBlank() && limitUptime != "1s" &&
            durationSeconds(limitUptime) > 0
        val engineOk = engine?.hasMarker == true || staticEngine
        val batch = batchRegex.find(upper)

        fun mk(health: VoucherHealth, expires: LocalDateTime? = null) =
            VoucherCheck(
                row[".id"].orEmpty(),
                name,
                profile,
                comment,
                isDisabled,
                uptimeSec,
                bytes,
                health,
                expires,
                batch?.groupValues?.get(1),
                batch?.groupValues?.get(2),
            )

        // Checked before the disabled flag; an enabled row with limit-uptime "1s" is notice
        // residue, anything else expired retained.
        if (upper.startsWith("jpx ")) {
            val exp = parseIso(comment.substring(4))
            return if (!isDisabled && row["limit-uptime"] == "1s")
                mk(VoucherHealth.NOTICE_RESIDUE, exp)
            else mk(VoucherHealth.EXPIRED_RETAINED, exp)
        }

        val emptyOrVc = upper.isEmpty() || upper.startsWith("vc") || upper.startsWith("up")
        val iso = parseIso(comment)
        // Legacy parsing runs only when ISO parsing failed; with now null the fallback year is
        // 2026.
        val parsedLegacy = if (iso == null) parseLegacy(comment, now?.year ?: 2026) else null

        return when {
            // Disabled rows win over every case below and keep whichever date was parsed.
            isDisabled -> mk(VoucherHealth.DISABLED, iso ?: parsedLegacy)

            emptyOrVc -> {
                val consumed = uptimeSec > 0 || bytes > 0
                when {
                    // With no engine, a used row or one with a comment is flagged by profile; an
                    // untouched, comment-less row is unmanaged.
                    !engineOk -> if (consumed || upper.isNotEmpty())
                        mk(VoucherHealth.PROFILE_WITHOUT_ENGINE)
                    else mk(VoucherHealth.UNMANAGED)
                    // A used row whose limit-uptime converts to a positive duration, on a profile
                    // without a marker, counts as running rather than used without expiry.
                    consumed && staticEngine && engine?.hasMarker != true ->
                        mk(VoucherHealth.RUNNING)
                    consumed -> mk(VoucherHealth.USED_WITHOUT_EXPIRY)
                    else -> mk(VoucherHealth.NEW)
                }
            }

            iso != null -> {
                // With now null nothing is expired; a date equal to now already is.
                val expired = now != null && iso <= now
                when {
                    expired && row["limit-uptime"] == "1s" ->
                        mk(VoucherHealth.NOTICE_RESIDUE, iso)
                    expired -> mk(VoucherHealth.EXPIRED_STILL_ACTIVE, iso)
                    !engineOk -> mk(VoucherHealth.PROFILE_WITHOUT_ENGINE, iso)
                    else -> mk(VoucherHealth.RUNNING, iso)
                }
            }

            // A legacy date that did parse is still reported unreadable, but with its expiry
            // attached.
            parsedLegacy != null -> mk(VoucherHealth.UNREADABLE_DATE, parsedLegacy)

            // Month-prefixed comments that parseLegacy rejected, such as one with an invalid day,
            // are flagged without an expiry.
            upper.contains("/") && upper.length >= 6 && months.any { upper.startsWith("$it/") } ->
                mk(VoucherHealth.UNREADABLE_DATE)

            else -> mk(VoucherHealth.UNMANAGED)
        }
    }
}
