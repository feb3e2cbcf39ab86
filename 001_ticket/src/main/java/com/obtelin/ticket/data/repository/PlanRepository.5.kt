/*
 * Reads internet plans from the local database, limited to the active router when one is set, and
 * makes sense of the router's reported date and time. The router clock text is parsed into a
 * LocalDateTime and then compared with the system clock to get a signed drift in minutes. Plan
 * lookups by id try getPlan first and fall back to the last live plan list held in memory.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.PlanEntity
import com.obtelin.ticket.domain.model.InternetPlan
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

class PlanRepository(
    private val db: ObteLinDatabase,
    private val prefs: AppPreferences,
) {

    /** Lowercase three-letter month names; index + 1 is the month number. */
    private val monthAbbrev: List<String> =
        listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /**
     * Marked volatile so a write on one thread is seen by readers on other threads; here it is
     * only read, in resolvePlan.
     */
    @Volatile
    private var lastLivePlans: List<InternetPlan> = emptyList()

    /**
     * Parse the router-reported wall clock ([RouterClock]) into a
     * [LocalDateTime]. Accepts `YYYY-MM-DD` and `mon/DD/YYYY` dates.
     * Returns null when the date or time is blank or cannot be parsed.
     */
    internal fun parseRouterLocalDateTime(rc: RouterClock): LocalDateTime? {
        // The date is lowercased so the month prefix matches monthAbbrev whatever its case.
        val d = rc.date.trim().lowercase()
        val t = rc.time.trim()
        if (d.isBlank() || t.isBlank()) return null

        data class DMY(val year: Int?, val month: Int?, val day: Int?)
        val dmy = when {
            d.contains("-") -> {
                val p = d.split("-")
                if (p.size < 3) return null
                DMY(p[0].toIntOrNull(), p[1].toIntOrNull(), p[2].toIntOrNull()) // YYYY-MM-DD
            }
            d.contains("/") -> {
                // mon/DD/YYYY: month from its first 3 letters
                val p = d.split("/")
                if (p.size < 3) return null
                // An unknown prefix gives indexOf -1, so mi becomes 0 and takeIf turns it into
                // null; for example "jan/05/2024" gives 1, while "xyz/05/2024" gives null.
                val mi = monthAbbrev.indexOf(p[0].take(3)) + 1
                DMY(p[2].toIntOrNull(), mi.takeIf { it in 1..12 }, p[1].toIntOrNull()) // YYYY, M, D
            }
            else -> return null
        }

        val tp = t.split(":")
        val hour = tp.getOrNull(0)?.toIntOrNull()
        val minute = tp.getOrNull(1)?.toIntOrNull()
        // Seconds default to 0, so "14:30" parses as 14:30:00, but the hour and minute must both
        // be present.
        val second = tp.getOrNull(2)?.toIntOrNull() ?: 0

        val y = dmy.year ?: return null
        val mo = dmy.month ?: return null
        val da = dmy.day ?: return null
        val h = hour ?: return null
        val mi = minute ?: return null
        // runCatching turns out-of-range values, such as month 13 or day 31 in February, into null
        // instead of an exception.
        return runCatching { LocalDateTime(y, mo, da, h, mi, second) }.getOrNull()
    }

    /**
     * Signed minutes by which the router clock disagrees with the current
     * time. Compares the router wall clock (interpreted in the system
     * timezone) to the actual current instant. Positive = router is ahead;
     * negative = router is behind.
     * Null when the router clock could not be read.
     */
    private fun clockDriftMinutes(rc: RouterClock): Long? {
        val routerLdt = parseRouterLocalDateTime(rc) ?: return null
        val tz = TimeZone.currentSystemDefault()
        val routerInstant = routerLdt.toInstant(tz)
        val realInstant = Clock.System.now()
        // For example, a router reading 12:10 against a real time of 12:00 gives 10.
        // inWholeMinutes truncates toward zero, so 90 seconds ahead gives 1.
        return (routerInstant - realInstant).inWholeMinutes
    }

    fun listPlans(): List<InternetPlan> {
        val rid = prefs.activeRouterId
        // With no active router, every stored plan is returned without filtering.
        val rows = if (rid == null) db.obteLinDatabaseQueries.selectAllPlans().executeAsList()
        else db.obteLinDatabaseQueries.selectPlansByRouter(rid).executeAsList()
        return rows.map { it.toDomain() }
    }

    /**
     * Resolve a plan by id, falling back to [lastLivePlans] when the local
     * cache has no such plan.
     */
    fun resolvePlan(id: String): InternetPlan? =
        getPlan(id) ?: lastLivePlans.firstOrNull { it.id == id }

}
