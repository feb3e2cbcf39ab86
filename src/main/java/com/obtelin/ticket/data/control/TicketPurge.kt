/*
 * Finds hotspot users on a RouterOS router that should be removed, removes the chosen ones, and
 * installs or removes a daily router-side job that does a similar cleanup. scan reads users,
 * profiles, the clock, active sessions and schedulers through rows, then classifies each user
 * against router time and gives each candidate one reason. purge takes those candidates back and
 * checks active sessions again before removing anything. installAuto calls removeAuto first, and
 * scan reports whether a scheduler named TAG exists; the router script has no stale or disabled
 * rule.
 */
package com.obtelin.ticket.data.control

import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.expiry.VoucherHealth
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.daysUntil

/**
 * Purge des tickets hotspot. Deux voies :
 *
 *  1. SCAN + PURGE MANUELLE — on classe chaque ticket avec [VoucherClassifier] et on liste ceux qui
 *     doivent partir, avec la raison affichée ligne à ligne.
 *
 *  2. PURGE PROGRAMMÉE — un script RouterOS, rejoué chaque jour par le scheduler du routeur,
 *     supprime les tickets expirés ou épuisés.
 *
 * Le scan ne propose jamais : les comptes (`acc-*`), `default-trial`, les tickets en cours d'usage.
 * Les tickets neufs jamais utilisés ne sont proposés que s'ils dépassent `staleDays`.
 */
class TicketPurge(private val ops: RouterOps) {

    companion object {
        /**
         * TAG names both the script and the scheduler and prefixes the log line; removeAuto and
         * the hasAuto check in scan match on it, so changing it leaves older installs unmatched.
         */
        const val TAG = "jpc-purge"

        // Script rejoué par le scheduler. Pour chaque ticket hors compte `acc-*` et sans session
        // active, il le supprime (avec ses cookies) si :
        //   • son commentaire commence par « jpx »
        //   • sa durée est épuisée (uptime >= limit-uptime)
        //   • son volume est épuisé (bytes-in + bytes-out >= limit-bytes-total)
        // puis journalise le nombre de tickets supprimés.
        val AUTO_SCRIPT: String = (
            ":local n 0; " +
            ":foreach u in=[/ip hotspot user find] do={" +
              ":local nm [/ip hotspot user get \$u name]; " +
              ":local c [/ip hotspot user get \$u comment]; " +
              ":local p [/ip hotspot user get \$u profile]; " +
              ":if ([:pick \$p 0 4] != \"acc-\" and [:len [/ip hotspot active find where user=\$nm]] = 0) do={" +
                ":local kill false; " +
                ":if ([:pick \$c 0 4] = \"jpx \") do={:set kill true}; " +
                ":local lu [/ip hotspot user get \$u limit-uptime]; " +
                ":if ([:typeof \$lu] = \"time\") do={:if (\$lu > 0s and [/ip hotspot user get \$u uptime] >= \$lu) do={:set kill true}}; " +
                ":local lb [:tonum [/ip hotspot user get \$u limit-bytes-total]]; " +
                ":if ([:typeof \$lb] = \"num\") do={:if (\$lb > 0 and ([/ip hotspot user get \$u bytes-in] + [/ip hotspot user get \$u bytes-out]) >= \$lb) do={:set kill true}}; " +
                ":if (\$kill) do={" +
                  "/ip hotspot user remove \$u; " +
                  ":set n (\$n + 1); " +
                  ":foreach k in=[/ip hotspot cookie find where user=\$nm] do={/ip hotspot cookie remove \$k}" +
                "}" +
              "}" +
            "}; " +
            ":if (\$n > 0) do={:log info (\"$TAG: \" . \$n . \" ticket(s) expire(s) ou epuise(s) supprime(s)\")}"
        )

        /**
         * Heure du routeur (`/system/clock`), date au format ISO ou « mmm/jj/aaaa ».
         */
        fun routerNow(date: String?, time: String?): LocalDateTime? {
            // A blank time becomes midnight, and take(8) keeps only hh:mm:ss, so any trailing
            // fraction never reaches parseIso.
            val d = date.orEmpty().trim()
            val t = time.orEmpty().trim().ifBlank { "00:00:00" }
            VoucherClassifier.parseIso("$d ${t.take(8)}")?.let { return it }
            // Format « jul/19/2026 » : on normalise en ISO numérique.
            val m = Regex("^([a-z]{3})/(\\d{2})/(\\d{4})\$").find(d.lowercase()) ?: return null
            // Example: "jul/19/2026" with "14:05:33" becomes "2026-07-19 14:05:33"; the date is
            // lowercased before matching, so "Jul" works too.
            val mois = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
            val mo = mois.indexOf(m.groupValues[1]) + 1
            // indexOf gives -1 for an unknown abbreviation, so a month of 0 means the date is
            // rejected.
            if (mo == 0) return null
            val (jj, yyyy) = m.groupValues[2] to m.groupValues[3]
            return VoucherClassifier.parseIso("$yyyy-${mo.toString().padStart(2, '0')}-$jj ${t.take(8)}")
        }

        /** « MM.jj.aa » → date de génération ; null si le format ou la date est invalide. */
        fun generatedOn(v: String?): LocalDate? {
            // Example: "07.15.25" gives 2025-07-15; the year is always placed in the 2000s.
            val m = Regex("^(\\d{2})\\.(\\d{2})\\.(\\d{2})$").find(v.orEmpty()) ?: return null
            return runCatching {
                // An impossible date such as month 13 makes the LocalDate constructor throw, and
                // runCatching turns that into null.
                LocalDate(2000 + m.groupValues[3].toInt(), m.groupValues[1].toInt(), m.groupValues[2].toInt())
            }.getOrNull()
        }
    }

    /**
     * @param staleDays purger aussi les tickets jamais utilisés vieux de N jours ou plus (null = non).
     */
    suspend fun scan(staleDays: Int? = 30, includeDisabled: Boolean = false): PurgeScan {
        val users = ops.rows("/ip/hotspot/user")
        val profilesByName = ops.rows("/ip/hotspot/user/profile")
            .associate { it["name"].orEmpty() to ProfileEngine.fromProfileRow(it) }
        val clock = ops.rows("/system/clock").firstOrNull()
        // now is null when the clock row is missing or unreadable; classify then receives null and
        // the stale rule below never applies.
        val now = routerNow(clock?.get("date"), clock?.get("time"))
        val live = ops.rows("/ip/hotspot/active").mapNotNull { it["user"] }.toSet()

        val candidates = ArrayList<PurgeCandidate>()
        for (u in users) {
            val name = u["name"].orEmpty()
            // A row without an .id cannot be removed later, so it is skipped.
            val id = u[".id"] ?: continue
            if (name.isBlank() || name == "default-trial" || name in live || u["profile"].orEmpty().startsWith("acc-")) continue
            // A null classification means the user is left out, whatever its counters say.
            val decision = VoucherClassifier.classify(u, profilesByName, now) ?: continue

            val elapsed = VoucherClassifier.durationSeconds(u["uptime"])
            val limitTime = VoucherClassifier.durationSeconds(u["limit-uptime"])
            // Missing or non-numeric counters count as zero, so a user with no traffic data never
            // looks exhausted by volume.
            val bytes = (u["bytes-in"]?.toLongOrNull() ?: 0) + (u["bytes-out"]?.toLongOrNull() ?: 0)
            val limitData = u["limit-bytes-total"]?.toLongOrNull() ?: 0L

            // The order of the branches sets priority: expiry first, then time, then data, then
            // age, then disabled, so each user gets at most one reason.
            val reason: Pair<PurgeReason, String>? = when {
                decision.health in setOf(
                    VoucherHealth.EXPIRED_RETAINED,
                    VoucherHealth.NOTICE_RESIDUE,
                    VoucherHealth.EXPIRED_STILL_ACTIVE
                ) -> PurgeReason.EXPIRED to (
                    decision.expiresAt?.let { "expiré le ${it.date} ${it.time.toString().take(5)}" } ?: "expiré"
                )

                // Only time limits above one second count; example: uptime 1h against a limit of
                // 1h is exhausted.
                limitTime > 1 && elapsed >= limitTime ->
                    PurgeReason.EXHAUSTED to "temps consommé (${u["uptime"]} / ${u["limit-uptime"]})"

                limitData > 0 && bytes >= limitData ->
                    PurgeReason.EXHAUSTED to "données consommées (${bytes / 1_048_576} Mo)"

                decision.health == VoucherHealth.NEW && staleDays != null && now != null ->
                    generatedOn(decision.generatedOn)?.let { gen ->
                        val jours = gen.daysUntil(now.date)
                        if (jours >= staleDays) PurgeReason.STALE to "créé il y a $jours jours, jamais utilisé" else null
                    }

                decision.health == VoucherHealth.DISABLED && includeDisabled -> PurgeReason.DISABLED to "désactivé"
                else -> null
            }
            reason?.let { candidates.add(PurgeCandidate(id, name, u["profile"].orEmpty(), it.first, it.second)) }
        }

        // Only the scheduler entry is checked, not the script.
        val hasAuto = ops.rows("/system/scheduler").any { it["name"] == TAG }
        return PurgeScan(candidates, users.size, hasAuto)
    }

    /** Suppression ligne à ligne — et on ne touche jamais à un ticket en cours d'usage. */
    suspend fun purge(candidates: List<PurgeCandidate>): String {
        // Active sessions are read again here because a user may have logged in since the scan.
        val live = ops.rows("/ip/hotspot/active").mapNotNull { it["user"] }.toSet()
        var removed = 0
        var skipped = 0
        val gone = HashSet<String>()
        candidates.forEach { c ->
            if (c.name in live) {
                skipped++
                return@forEach
            }
            // A failed remove is not counted as removed or skipped and produces no error.
            if (ops.remove("/ip/hotspot/user", c.id).isSuccess) { removed++; gone += c.name }
        }
        // Cookies are matched by user name against the users actually removed, and removed after them.
        ops.rows("/ip/hotspot/cookie").filter { it["user"] in gone }.forEach {
            ops.remove("/ip/hotspot/cookie", it[".id"] ?: return@forEach)
        }
        return "$removed ticket(s) supprimé(s)" + if (skipped > 0) " · $skipped ignoré(s) (en cours d'utilisation)" else ""
    }

    /**
     * Installe la purge programmée sur le ROUTEUR (script + scheduler), pas dans l'app.
     * Réinstaller remplace l'installation précédente, ne la duplique pas.
     *
     * @param at heure du jour, format `hh:mm:ss` RouterOS (ex. "03:30:00").
     */
    suspend fun installAuto(at: String = "03:30:00"): String {
        // Clearing first means reinstalling replaces any earlier script and scheduler instead of
        // adding a second pair.
        removeAuto()
        // getOrThrow stops on the first failure: if the script cannot be added, no scheduler is
        // created.
        ops.add(
            "/system/script",
            mapOf(
                "name" to TAG, "source" to AUTO_SCRIPT,
                "policy" to "read,write,test", "comment" to "jpc-purge : purge quotidienne des tickets"
            )
        ).getOrThrow()
        // The scheduler runs the script by name every day, starting at the time given in at.
        ops.add(
            "/system/scheduler",
            mapOf(
                "name" to TAG, "interval" to "1d", "start-time" to at,
                "on-event" to "/system script run $TAG",
                "policy" to "read,write,test", "comment" to TAG
            )
        ).getOrThrow()
        // take(5) shows only hh:mm from the hh:mm:ss value.
        return "purge automatique chaque jour à ${at.take(5)} (tickets expirés et épuisés)"
    }

    /**
     * Removes the scheduler before the script, so the job cannot start a script that is being
     * removed. Every entry named TAG is removed, which clears duplicates too, and entries without
     * an .id are skipped.
     */
    suspend fun removeAuto(): String {
        ops.rows("/system/scheduler").filter { it["name"] == TAG }
            .forEach { ops.remove("/system/scheduler", it[".id"] ?: return@forEach).getOrThrow() }
        ops.rows("/system/script").filter { it["name"] == TAG }
            .forEach { ops.remove("/system/script", it[".id"] ?: return@forEach) }
        return "purge automatique arrêtée"
    }
}
