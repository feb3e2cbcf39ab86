/*
 * Prepares a MikroTik router's expiry engine for internet plans: it reads the router clock, sets
 * the clock and NTP servers, and gathers the hotspot profiles the engine must cover.
 * setupExpiryEngine always sets the clock and then installs without force, while
 * ensureExpiryEngine checks diagnostics first, sets the clock only when it is missing or looks
 * wrong, and then installs with force. engineTargets merges targets built from plans with marked
 * profiles found on the router. The live plan list is preferred, and the local snapshot is used
 * when it fails. The public router calls run on Dispatchers.Default.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.report.ConsumptionCalculator
import com.obtelin.ticket.data.report.ConsumptionReport
import com.obtelin.ticket.data.report.ConsumptionWindow
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.MikrotikScripts
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.PlanEntity
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class PlanRepository(
    internal val db: ObteLinDatabase,
    internal val client: MikrotikClient,
    internal val prefs: AppPreferences,
    internal val syncBus: CloudSyncBus,
    internal val cloudSession: CloudSession,
) {

    /**
     * Comma-separated NTP server list handed to setClock by both install paths.
     */
    private val defaultNtpServers = "pool.ntp.org,time.google.com,time.cloudflare.com"

    /** The device's system time zone id. */
    fun deviceTimezone(): String = TimeZone.currentSystemDefault().id

    /**
     * Read the MikroTik's clock ([/system/clock]): date, time and zone name
     * (falling back to time-zone when time-zone-name is absent).
     */
    suspend fun getRouterClock(): Result<RouterClock> = withContext(Dispatchers.Default) {
        client.listTable("/system/clock").map { rows ->
            val r = rows.firstOrNull() ?: emptyMap()
            // time-zone-name wins when present. Otherwise time-zone is used, and if both are
            // absent the zone is an empty string.
            RouterClock(
                date = r["date"].orEmpty(),
                time = r["time"].orEmpty(),
                timezone = r["time-zone-name"] ?: r["time-zone"].orEmpty(),
            )
        }
    }

    /**
     * First-time setup: set the router clock/zone with the default NTP servers,
     * then install the expiry engine.
     */
    suspend fun setupExpiryEngine(timezone: String): ExpirySetupReport = withContext(Dispatchers.Default) {
        // A clock failure does not stop the install. Its success flag and message travel into the
        // report instead.
        val clockRes = client.setClock(timezone, defaultNtpServers)
        installEngine(
            force = false,
            clockOk = clockRes.isSuccess,
            timezone = timezone,
            clockError = clockRes.exceptionOrNull()?.message,
        )
    }

    /**
     * Re-runnable engine installer. Unlike [setupExpiryEngine] it re-reads the live
     * diagnostics to decide whether the clock actually needs fixing (so NTP isn't
     * touched on a healthy device), then force-reinstalls the engine.
     */
    suspend fun ensureExpiryEngine(timezone: String): ExpirySetupReport = withContext(Dispatchers.Default) {
        val before = expiryDiagnostics()
        // A null clock counts as not fine, so a clock that cannot be read also triggers setClock.
        val clockAlreadyFine = before.clock != null && !before.clockLooksWrong
        val clockOk = if (clockAlreadyFine) true
        else client.setClock(timezone, defaultNtpServers).isSuccess
        // Passes the diagnostics taken before any clock change, not a fresh reading.
        installEngine(force = true, clockOk = clockOk, timezone = timezone,
            diagnostics = before)
    }

    /** Profiles the expiry engine should cover: elapsed-time plans plus marked router profiles. */
    private suspend fun engineTargets(): List<EngineTarget> {
        // Live list from the router; fall back to the local DB snapshot if it fails.
        val plans = listPlansLive().getOrNull() ?: listPlans()
        val fromPlans = plans
            .filter { it.timeType == PlanTimeType.ELAPSED && !it.routerProfileName.isNullOrBlank() }
            .mapNotNull { p ->
                val validity = p.effectiveValidity()
                // Plans whose validity converts to zero or fewer seconds get no target.
                if (MikrotikScripts.validitySeconds(validity) <= 0L) return@mapNotNull null
                // The !! cannot throw here because the filter above dropped null and blank profile
                // names.
                EngineTarget(
                    profile = p.routerProfileName!!,
                    validity = validity,
                    price = p.price.toString(),
                    sellingPrice = p.sellingPrice.toString(),
                    lockUser = p.lockUser,
                    notice = p.expiryMode == PlanExpiryMode.NOTICE,
                )
            }
        // Router profiles that carry the engine marker and a validity but aren't
        // among the plans above. Pick them up straight from the router so
        // they're still covered.
        val known = fromPlans.map { it.profile }.toSet()
        // If reading the profiles fails, this yields an empty list and only plan targets are
        // returned. The known set keeps a plan's target ahead of a router profile with the same
        // name.
        val fromRouter = client.listTableFields("/ip/hotspot/user/profile", fields = listOf("name", "on-login"))
            .getOrDefault(emptyList())
            .map { ProfileEngine.fromProfileRow(it) }
            .filter { it.hasMarker && it.name !in known && it.validity != null }
            .map { pe ->
                EngineTarget(pe.name, pe.validity!!, pe.price, pe.sellingPrice, pe.lockUser, pe.notice)
            }
        // Plan-derived targets come first, followed by the router-only ones.
        return fromPlans + fromRouter
    }

    /**
     * Installs the expiry engine on every target profile, then makes sure the guard scheduler
     * runs. Without [force], profiles whose engine the diagnostics already report current are
     * left alone. A profile that fails is listed in the report; a clock or guard failure becomes
     * its error.
     */
    internal suspend fun installEngine(
        force: Boolean,
        clockOk: Boolean,
        timezone: String,
        clockError: String? = null,
        diagnostics: ExpiryDiagnostics? = null,
    ): ExpirySetupReport {
        val retention = prefs.expiryRetentionDays
        val current = if (force) emptySet() else (diagnostics ?: expiryDiagnostics()).currentProfiles
        val targets = engineTargets()
        val failed = mutableListOf<String>()
        for (t in targets.filter { it.profile !in current }) {
            client.enableRouterExpiry(t.profile, t.validity, t.price, t.sellingPrice, t.lockUser, t.notice, retention)
                .onFailure { failed += t.profile }
        }
        val guard = ensureGuardScheduler(retention)
        return ExpirySetupReport(
            clockOk = clockOk,
            timezone = timezone,
            profilesOk = targets.size - failed.size,
            profilesTotal = targets.size,
            failedProfiles = failed,
            error = clockError ?: guard.exceptionOrNull()?.message,
        )
    }

    /*
     * Keeps hotspot expiry working on a RouterOS router through the injected client, and reports on
     * it. ensureGuardScheduler reads the scheduler row and adds or updates it only when it is missing,
     * its comment differs or it is disabled, then rereads it to confirm. expiryDiagnostics only reads
     * the scheduler and profile tables and never writes.
     */

    private companion object {
        const val TABLE_PROFILES = "/ip/hotspot/user/profile"
        const val TABLE_SCHEDULER = "/system/scheduler"
        const val SCHEDULER_NAME = "jpc-guard"
    }

    /**
     * Every failure comes back inside the Result rather than being thrown: a scheduler blocked by
     * device mode, a missing id, or a reread row that is absent or still disabled. A comment that
     * differs from guardComment(retention) forces a rewrite, so a new retention value replaces the
     * old script.
     */
    private suspend fun ensureGuardScheduler(retention: Int): Result<Unit> = runCatching {
        if (schedulerBlockedByDeviceMode()) {
            error("le mode appareil du routeur interdit le planificateur (scheduler)")
        }

        val script = MikrotikScripts.guard(retention)
        val comment = MikrotikScripts.guardComment(retention)

        val existing = ensureGuardSchedulerRead()

        if (existing == null) {
            client.addRow(
                TABLE_SCHEDULER,
                mapOf(
                    "name" to SCHEDULER_NAME,
                    "start-time" to "startup",
                    "interval" to "1m",
                    "on-event" to script,
                    "comment" to comment,
                ),
            ).getOrThrow()
        } else if (
            existing["comment"] != comment || existing["disabled"] == "true"
        ) {
            // setRow addresses the row by its .id, so a row without one cannot be updated.
            val id = existing[".id"]
                ?: error("identifiant du planificateur introuvable")
            client.setRow(
                TABLE_SCHEDULER,
                id,
                mapOf(
                    "interval" to "1m",
                    "on-event" to script,
                    "comment" to comment,
                    "disabled" to "no",
                ),
            ).getOrThrow()
        }

        // Vérification de second ordre : on relit le routeur plutôt que de faire
        // confiance à l'écriture.
        val verification = ensureGuardSchedulerRead()
            ?: error("le routeur n'a pas enregistré le planificateur")

        if (verification["disabled"] == "true") {
            error("le planificateur est resté désactivé")
        }
    }

    // ---------------------------------------------------------------------
    // Diagnostic
    // ---------------------------------------------------------------------

    suspend fun expiryDiagnostics(): ExpiryDiagnostics = withContext(Dispatchers.Default) {
        val clock = getRouterClock().getOrNull()
        // A failed read gives an empty list, so the scheduler becomes null instead of aborting the
        // diagnostic.
        val scheduler = client.listTableFields(
            TABLE_SCHEDULER,
            mapOf("name" to SCHEDULER_NAME),
            listOf("name", "comment", "disabled"),
        ).getOrDefault(emptyList()).firstOrNull()
        // Profile rows whose read fails are treated as absent, which leaves both profile sets
        // empty.
        val profiles = client.listTableFields(TABLE_PROFILES, fields = listOf("name", "on-login"))
            .getOrDefault(emptyList())
            .map { ProfileEngine.fromProfileRow(it) }

        ExpiryDiagnostics(
            clock = clock,
            activeProfiles = profiles.filter { it.hasMarker }.map { it.name }.toSet(),
            currentProfiles = if (scheduler == null) {
                emptySet()
            } else {
                profiles.filter { it.upToDate }.map { it.name }.toSet()
            },
            clockDriftMinutes = clock?.let { clockDriftMinutes(it) },
            guardInstalled = scheduler != null,
            guardEnabled = scheduler != null && scheduler["disabled"] != "true",
            guardComment = scheduler?.get("comment").orEmpty(),
        )
    }

    /*
     * Scans a RouterOS hotspot's user profiles and users into a voucher health report, and hands
     * repairs to a separate worker. A scan reads the expiry diagnostics, then the profile table, then
     * the user table. It classifies each user against the profiles, keyed by name, and against the
     * router clock. It then caches the report summary in preferences for the active router. Both
     * public calls run on the default dispatcher, and a repair passes this repository itself to the
     * worker.
     */
    /**
     * Build a full voucher health report for the active router.
     * Read-only: never mutates the router.
     */
    suspend fun scanVoucherHealth(): Result<VoucherHealthReport> = withContext(Dispatchers.Default) {
        // Any failed table read throws through getOrThrow and comes back as a failed Result, so
        // the summary is cached only after a complete scan.
        runCatching {
            val diag = expiryDiagnostics()
            // associateBy keeps the last row when two profiles share a name.
            val profiles = client.listTableFields(
                "/ip/hotspot/user/profile", fields = listOf("name", "on-login"),
            ).getOrThrow().map { ProfileEngine.fromProfileRow(it) }.associateBy { it.name }

            val rows = client.listTableFields(
                "/ip/hotspot/user",
                fields = listOf(
                    "name", "profile", "comment", "disabled",
                    "uptime", "bytes-in", "bytes-out", "limit-uptime",
                ),
            ).getOrThrow()
            // Router time is only trusted when the clock has been set.
            val now = diag.clock?.takeIf { !it.looksUnset }?.let { parseRouterLocalDateTime(it) }
            // Rows for which classify returns null are left out of the report; when the clock is
            // untrusted, now is null and classify gets no reference time.
            val checks = rows.mapNotNull { VoucherClassifier.classify(it, profiles, now) }
            VoucherHealthReport(
                checks = checks,
                profiles = profiles,
                guardInstalled = diag.guardInstalled,
                guardEnabled = diag.guardEnabled,
                guardUpToDate = diag.guardUpToDate(prefs.expiryRetentionDays),
                clockOk = now != null && now.year >= 2025,
                schedulerBlocked = schedulerBlockedByDeviceMode(),
                scannedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
            ).also { report ->
                prefs.activeRouterId?.let { prefs.setExpiryGuardSummary(it, report.summary()) }
            }
        }
    }

    /** True when the router's device-mode explicitly disables the scheduler. */
    private suspend fun schedulerBlockedByDeviceMode(): Boolean {
        // A failed or empty device-mode read counts as not blocked; only the exact string "false"
        // blocks.
        val mode = client.listTable("/system/device-mode").getOrNull()?.firstOrNull()
        return mode?.get("scheduler") == "false"
    }

    /** Repairs the vouchers flagged in [report], reporting progress through [onProgress]. */
    suspend fun repairVoucherHealth(
        report: VoucherHealthReport,
        usedPolicy: UsedWithoutExpiryPolicy = UsedWithoutExpiryPolicy.NOW_PLUS_VALIDITY,
        onProgress: (Float) -> Unit = {},
    ): RepairOutcome = withContext(Dispatchers.Default) {
        repairVoucherHealthWork(onProgress, report, usedPolicy)
    }

    /*
     * Builds a per-user Hotspot consumption report from a MikroTik router, and disconnects Hotspot
     * users by deleting their router rows. consumptionReport reads the profile table, then the user
     * table, matches plan prices by router profile name, picks a current time, and passes everything
     * to ConsumptionCalculator.compute. disconnectUsers scans the active-session table and then the
     * cookie table, removing rows whose user is in the given set. Both go through the same
     * MikrotikClient.
     */

    // ---------------------------------------------------------------------
    // Informe de consumo (Hotspot)
    // ---------------------------------------------------------------------

    /**
     * Calcula el informe de consumo por usuario del Hotspot a partir de
     * la tabla `/ip/hotspot/user` y de los perfiles del router.
     *
     * El precio se obtiene cruzando el `profile` con el `price` del Plan
     * (campo `routerProfileName` -> coincide con el nombre que esta en
     * MikroTik).
     */
    suspend fun consumptionReport(window: ConsumptionWindow): Result<ConsumptionReport> =
        withContext(Dispatchers.Default) {
            // A failure in either table read (via getOrThrow) or in the calculator is caught here
            // and returned as a failed Result instead of being thrown.
            runCatching {
                // Dos lecturas: la tabla de perfiles y la de usuarios.
                val profileRows = client.listTableFields(
                    "/ip/hotspot/user/profile",
                    fields = listOf("name", "on-login"),
                ).getOrThrow()
                // Keyed by profile name. If two rows share a name, associateBy keeps the last one.
                val profiles: Map<String, ProfileEngine> = profileRows
                    .map { ProfileEngine.fromProfileRow(it) }
                    .associateBy { it.name }
                val rows = client.listTableFields(
                    "/ip/hotspot/user",
                    fields = listOf(
                        "name", "profile",
                        "comment", "uptime",
                        "bytes-in", "bytes-out",
                        "disabled",
                    ),
                ).getOrThrow()
                // Precios por routerProfileName -> InternetPlan.price.
                val prices: Map<String, Double> = listPlans()
                    .mapNotNull { p -> p.routerProfileName?.let { it to p.price } }
                    .toMap()

                // Reloj del router (si falla, parece sin ajustar o no se puede
                // interpretar, se usa el del telefono).
                val now: LocalDateTime = getRouterClock().getOrNull()
                    ?.takeUnless { it.looksUnset }
                    ?.let { parseRouterLocalDateTime(it) }
                    ?: Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                ConsumptionCalculator.compute(rows, profiles, prices, now, window)
            }
        }

    /**
     * Desconecta usuarios del Hotspot: borra la sesion activa y su cookie
     * para que no se reconecten solos. Los errores de cada tabla se ignoran.
     */
    suspend fun disconnectUsers(names: Set<String>) {
        // Returning early skips both router reads when no name could match.
        if (names.isEmpty()) return
        for (path in listOf("/ip/hotspot/active", "/ip/hotspot/cookie")) {
            // Each path has its own runCatching, so a failure on the active table still lets the
            // cookie table be processed. A failed list read becomes an empty list, so nothing is
            // removed.
            runCatching {
                val list = client.listTableFields(path, fields = listOf("user")).getOrNull() ?: emptyList()
                // Rows without an .id entry are skipped.
                val targetIds = list
                    .filter { it["user"] in names }
                    .mapNotNull { it[".id"] }
                // The result of removeRows is not checked.
                if (targetIds.isNotEmpty()) client.removeRows(path, targetIds)
            }
        }
    }

    /** Suma N segundos a un [LocalDateTime] interpretandolo en UTC. */
    internal fun LocalDateTime.plusSeconds(seconds: Long): LocalDateTime {
        // UTC has no daylight-saving shifts, so adding 3600 seconds to 10:00 always gives 11:00.
        val tz = TimeZone.UTC
        val instant = this.toInstant(tz).plus(seconds.toDuration(DurationUnit.SECONDS))
        return instant.toLocalDateTime(tz)
    }

    /*
     * Reads internet plans from the local database, limited to the active router when one is set, and
     * makes sense of the router's reported date and time. The router clock text is parsed into a
     * LocalDateTime and then compared with the system clock to get a signed drift in minutes. Plan
     * lookups by id try getPlan first and fall back to the last live plan list held in memory.
     */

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

    /*
     * Reconciles stored internet plans with the hotspot user profiles read from the router and returns
     * one merged list. listPlansLive reads the profiles and matches each one to a stored plan, first
     * by router profile name and then by plan name. Profiles with no match become new plans whose id
     * starts with "router:". Stored plans of the active router whose profile is gone are deleted, and
     * the sync bus is notified. A second read of on-login fields upgrades marked router-only plans to
     * elapsed validity, the result is cached in a volatile field, and stored plans with no profile
     * name are appended last.
     */
    /**
     * Holds the database, router client, preferences and sync bus used by the reconciliation;
     * lastLivePlans is written only by listPlansLive.
     */
    /** Dernière liste des forfaits rapprochés du routeur calculée par [listPlansLive]. */

    /**
     * Forfaits rapprochés des profils hotspot réels du routeur : le profil routeur prime
     * sur le cache SQL. La durée est lue dans le `session-timeout` du profil ; le type passe
     * à ELAPSED quand le profil porte un marqueur on-login avec validité, sinon PAUSED.
     */
    suspend fun listPlansLive(): Result<List<InternetPlan>> = withContext(Dispatchers.Default) {
        // A failed profile read returns its failure at once, before any stored plan is read or
        // deleted.
        val profiles = client.listUserProfiles().getOrElse { return@withContext Result.failure(it) }
        val sql = listPlans()
        val liveNames = profiles.map { it.name }.toSet()
        // A match by router profile name wins over a match by plan name; when keys repeat, the
        // later plan in list order wins.
        val byProfile = sql.associateBy { it.routerProfileName }
        val byName = sql.associateBy { it.name }
        // Currency falls back to "CDF" only when there is no stored plan at all.
        val currency = sql.firstOrNull()?.currency ?: "CDF"
        // Ids of matched stored plans go here, so they are neither deleted as orphans nor appended
        // again as extras.
        val consumed = mutableSetOf<String>()
        val live = profiles
            .filter { it.name.isNotBlank() && it.name != "default" }
            .map { p ->
                val linked = byProfile[p.name] ?: byName[p.name]
                // Marqueur on-login (si présent) = source du prix auto.
                // Le reste vient du profil : session-timeout / limite de données / rate-limit / shared-users.
                val marker = ProfileEngine.fromProfileRow(
                    mapOf("name" to p.name, "on-login" to p.onLogin)
                )
                // The first positive value wins: price "0" with selling price "1500" gives 1500.0,
                // and blank or non-numeric values in both give null.
                val markerPrice = marker.price.toDoubleOrNull()?.takeIf { it > 0.0 }
                    ?: marker.sellingPrice.toDoubleOrNull()?.takeIf { it > 0.0 }
                // A matched stored plan keeps its own fields and price: stored 0.0 with marker
                // 2000.0 gives 2000.0, while stored 500.0 stays 500.0.
                if (linked != null) {
                    consumed.add(linked.id)
                    // Ligne routeur + prix déjà configuré en app → on garde l'app, point.
                    // AUCUNE écriture SQL ici.
                    // Si l'app n'a pas de prix, on tombe sur celui du marqueur routeur.
                    linked.copy(
                        price = linked.price.takeIf { it > 0.0 } ?: (markerPrice ?: 0.0),
                        routerProfileName = p.name,
                    )
                } else {
                    // Profile "1H" becomes id "router:1H"; the enrichment step below relies on
                    // this prefix to touch only router-only plans.
                    val id = "router:${p.name}"
                    InternetPlan(
                        id = id,
                        name = p.name,
                        durationMinutes = parseDurationMinutes(p.sessionTimeout),
                        dataLimitBytes = p.dataLimitBytes,
                        rateLimit = p.rateLimit.takeIf { it.isNotBlank() },
                        // Prix auto depuis le marqueur routeur s'il existe (sinon 0 = à renseigner).
                        price = markerPrice ?: 0.0,
                        // Devise du premier forfait existant (CDF par défaut).
                        currency = currency,
                        timeType = PlanTimeType.PAUSED,
                        routerProfileName = p.name,
                        sharedUsers = p.sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    )
                }
            }
            // Orphelins du routeur actif : si le nom de profil n’existe plus sur le routeur,
            // retirer du SQL.
            val activeRouterId = prefs.activeRouterId
            // Deletion needs a non-empty profile list and an active router id, so an empty router
            // reply never wipes stored plans. Only plans of that router with a non-blank profile
            // name that is absent from the router qualify.
            val orphansForDelete = if (profiles.isNotEmpty() && !activeRouterId.isNullOrBlank()) {
                sql.filter { plan ->
                    plan.id !in consumed &&
                        plan.routerId == activeRouterId &&
                        plan.routerProfileName?.isNotBlank() == true &&
                        plan.routerProfileName !in liveNames
                }
            } else {
                emptyList()
            }
            for (row in orphansForDelete) {
                db.obteLinDatabaseQueries.deletePlan(row.id)
            }
            // Sends one notification per call, and only when at least one row was deleted.
            if (orphansForDelete.isNotEmpty()) {
                syncBus.notifyChanged()
            }
            val orphanDeleteIds = orphansForDelete.map { it.id }.toSet()
            // Enrichissement validité + MODE D'EXPIRATION depuis le marqueur on-login réel :
            // le mode n'est pas dans le session-timeout, il faut le lire dans le on-login.
            val markers = client.listTableFields(
                "/ip/hotspot/user/profile", fields = listOf("name", "on-login")
            ).getOrDefault(emptyList())
                .map { ProfileEngine.fromProfileRow(it) }
                .associateBy { it.name }
            // If reading the on-login fields fails, the marker map is empty and every plan passes
            // through unchanged.
            val liveEnriched = live.map { p ->
                val m = markers[p.routerProfileName]
                // Applies only to router-only plans whose marker exists and carries a validity.
                // Non-numeric marker prices keep the earlier value, and the notice flag chooses
                // NOTICE over REMOVE.
                if (p.id.startsWith("router:") && m != null && m.hasMarker && m.validity != null) {
                    p.copy(
                        // Prix auto depuis le marqueur routeur.
                        price = m.price.toDoubleOrNull() ?: p.price,
                        timeType = PlanTimeType.ELAPSED,
                        sellingPrice = m.sellingPrice.toDoubleOrNull() ?: p.sellingPrice,
                        // Le verrou suit le marqueur routeur.
                        lockUser = m.lockUser,
                        validity = m.validity,
                        expiryMode = if (m.notice) PlanExpiryMode.NOTICE else PlanExpiryMode.REMOVE,
                    )
                } else p
            }
            // Instantané mémoire des forfaits du routeur.
            lastLivePlans = liveEnriched
            // Plans SQL sans profil routeur, ajoutés en fin de liste.
            val sqlExtras = sql.filter { plan ->
                plan.id !in consumed &&
                    plan.id !in orphanDeleteIds &&
                    plan.routerProfileName.isNullOrBlank()
            }
            // Router-derived plans come first in router order, followed by stored plans with no
            // profile name.
            Result.success(liveEnriched + sqlExtras)
        }

    /*
     * Keeps internet plans in the local SQLite database and maps stored rows to InternetPlan values.
     * Saves and deletions switch to Dispatchers.Default and delegate to private work functions.
     * Editing also accepts "router:" ids, which resolve first against local plans and then against
     * user profiles read from the router client, so a router profile with no local row can still be
     * edited.
     */

    fun getPlan(id: String): InternetPlan? {
        // Returns null when no row has this id.
        return db.obteLinDatabaseQueries.selectPlanById(id).executeAsOneOrNull()?.toDomain()
    }

    /** Plans tal como estão no SQLite local. */
    fun listAllPlansForBackup(): List<InternetPlan> =
        db.obteLinDatabaseQueries.selectAllPlans().executeAsList().map { it.toDomain() }

    /**
     * syncToRouter defaults to true and is passed unchanged to savePlanWork.
     */
    suspend fun savePlan(plan: InternetPlan, syncToRouter: Boolean = true): Result<InternetPlan> =
        withContext(Dispatchers.Default) { savePlanWork(syncToRouter, plan) }

    fun deletePlan(id: String) {
        db.obteLinDatabaseQueries.deletePlan(id)
        // Removes only the local row, then notifies the sync bus so listeners see the change.
        syncBus.notifyChanged()
    }

    /**
     * Obtém plano para editar (suporta IDs "router:&lt;nome&gt;" de perfis do roteador sem plano local).
     */
    suspend fun getPlanForEdit(id: String): InternetPlan? {
        // Plain ids only read the local row and never contact the router.
        if (!id.startsWith("router:")) return getPlan(id)
        val targetName = id.removePrefix("router:")
        // A local plan matching by routerProfileName or name wins, so "router:1H" returns a local
        // plan whose routerProfileName is "1H".
        listPlans().firstOrNull { it.routerProfileName == targetName || it.name == targetName }?.let { return it }
        // If listing profiles fails, getOrNull yields null and control falls through to return
        // null.
        client.listUserProfiles().getOrNull()?.let { raw ->
            val p = raw.firstOrNull { it.name == targetName } ?: return null
            // The built plan keeps the "router:" id and uses price 0.0 and PAUSED. Currency comes
            // from the first local plan, or "CDF" if there is none. sharedUsers becomes 1 when it
            // is "0" or "abc".
            return InternetPlan(
                id = id,
                name = p.name,
                durationMinutes = parseDurationMinutes(p.sessionTimeout),
                dataLimitBytes = p.dataLimitBytes,
                rateLimit = p.rateLimit.ifBlank { null },
                price = 0.0,
                currency = listPlans().firstOrNull()?.currency ?: "CDF",
                timeType = PlanTimeType.PAUSED,
                routerProfileName = p.name,
                sharedUsers = p.sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            )
        }
        return null
    }

    suspend fun deletePlanFully(plan: InternetPlan): Result<Unit> =
        withContext(Dispatchers.Default) { deletePlanFullyWork(plan) }

    suspend fun deletePlanWithVouchers(plan: InternetPlan): Result<Unit> =
        withContext(Dispatchers.Default) { deletePlanWithVouchersWork(plan) }

    private fun PlanEntity.toDomain(): InternetPlan {
        // An unknown timeType throws here, whereas an unknown expiryMode falls back to REMOVE.
        val type = PlanTimeType.valueOf(timeType)
        val mode = runCatching {
            PlanExpiryMode.valueOf(this.expiryMode)
        }.getOrDefault(PlanExpiryMode.REMOVE)
        return InternetPlan(
            id = id,
            name = name,
            timeType = type,
            durationMinutes = durationMinutes,
            dataLimitBytes = dataLimitBytes,
            rateLimit = rateLimit,
            price = price,
            currency = currency,
            routerProfileName = routerProfileName,
            sharedUsers = sharedUsers.toInt(),
            sellingPrice = sellingPrice,
            lockUser = lockUser != 0L,
            addressPool = addressPool,
            parentQueue = parentQueue,
            validity = validity,
            gracePeriod = gracePeriod,
            expiryMode = mode,
            routerId = routerId,
        )
    }

    /** Preenche o roteador dos planos na base local. */
    fun backfillRouter(routerId: String) {
        // A blank id returns early, so plans are never backfilled with an empty router.
        if (routerId.isBlank()) return
        db.obteLinDatabaseQueries.backfillPlanRouter(routerId)
    }

    /** Lê a entrada do scheduler jpc-guard no roteador (null se não existir). */
    private suspend fun ensureGuardSchedulerRead(): Map<String, String>? =
        client.listTableFields(
            "/system/scheduler",
            mapOf("name" to "jpc-guard"),
            listOf("name", "comment", "disabled"),
        ).getOrThrow().firstOrNull()

    /*
     * Holds the plan and workflow DAOs and defines a repair result type and a private engine target
     * type; no methods are shown using them.
     */

    data class RepairOutcome(
        val expired: Int = 0,
        val dated: Int = 0,
        val normalized: Int = 0,
        val enginesInstalled: Int = 0,
        val failures: Int = 0,
    ) {
        /**
         * Sums only expired, dated and normalized, leaving out enginesInstalled and failures; for
         * example, counts of 1, 2, 3, 4 and 5 give 6.
         */
        val total: Int
            get() = expired + dated + normalized
    }

    private data class EngineTarget(
        val profile: String,
        val validity: String,
        val price: String,
        val sellingPrice: String,
        val lockUser: Boolean,
        val notice: Boolean,
    )
}
