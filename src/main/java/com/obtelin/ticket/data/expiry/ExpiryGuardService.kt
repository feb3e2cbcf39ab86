/*
 * Checks voucher health on routers and reacts to what it finds. syncSales and runCycle both scan
 * the active router through PlanRepository. runCycle may also repair and rescan, then publishes
 * the report to lastReport and passes sales, guard-log events and the report to ActivityAssistant.
 * Both passes share one Mutex taken with tryLock, so a caller that loses the race gets back 0 or
 * the last published report instead of waiting. fleetCycle does not take the lock and is throttled
 * by lastFleetMs; it covers only the guard logs of non-active routers.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.UsedWithoutExpiryPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock

/**
 * App-side voucher health: inspects the active router, publishes the report,
 * repairs problem vouchers, records sales and notifies the activity assistant.
 */
class ExpiryGuardService(
    private val planRepo: PlanRepository,
    private val routerRepo: RouterRepository,
    private val prefs: AppPreferences,
    private val assistant: ActivityAssistant,
    private val journal: ExpiryJournal,
) {
    /**
     * Only ever taken with tryLock, so a second concurrent pass returns at once rather than
     * queueing behind a slow router.
     */
    private val mutex = Mutex()
    private val _lastReport = MutableStateFlow<VoucherHealthReport?>(null)
    val lastReport: StateFlow<VoucherHealthReport?> = _lastReport.asStateFlow()
    /**
     * Epoch millis of the last fleet pass that got past the throttle; starting at 0 lets the first
     * call always run.
     */
    private var lastFleetMs = 0L

    fun lastSummary(routerId: String?): String? =
        routerId?.let { prefs.expiryGuardSummary(it) }

    /** Lightweight sale recorder: scans the active router and records its sales. */
    suspend fun syncSales(): Int {
        // A return of 0 can mean no sales or that another pass held the lock.
        if (!mutex.tryLock()) return 0
        try {
            val active = routerRepo.getActiveRouter() ?: return 0
            val rid = active.id ?: return 0
            routerRepo.ensureConnected()
            // If the 60 s budget runs out, withTimeoutOrNull yields null and the elvis turns it
            // into 0.
            return withTimeoutOrNull(60_000) {
                val report = planRepo.scanVoucherHealth().getOrNull() ?: return@withTimeoutOrNull 0
                recordSales(rid, report)
            } ?: 0
        } finally {
            mutex.unlock()
        }
    }

    private fun recordSales(rid: String, report: VoucherHealthReport): Int {
        // The active router may have changed during the scan; if so, nothing is recorded, so one
        // router's report is never booked under another id.
        if (routerRepo.getActiveRouter()?.id != rid) return 0
        // Prices of the known plans, keyed by their router profile name; the
        // router's own profile prices are used alongside them.
        val plans = planRepo.listPlans()
        // Plans without a routerProfileName are dropped; if two plans share a profile name, toMap
        // keeps the later plan's price.
        val routerProfiles = plans.mapNotNull { p -> p.routerProfileName?.let { it to p.price } }.toMap()
        val profilePrices = report.profiles.mapValues { (_, pr) ->
            // Prefer the positive price; fall back to the selling price.
            val raw = pr.price.toDoubleOrNull()
            // Example: price "0" with sellingPrice "500" gives 500.0; if neither parses, the
            // result is 0.0.
            if (raw != null && raw > 0) raw else pr.sellingPrice.toDoubleOrNull() ?: 0.0
        }
        val recorded = routerRepo.recordRouterSales(rid, report.checks, report.profiles, routerProfiles)
        // Map plus lets router profile prices override plan prices for the same key, and only
        // positive prices pass. Example: plan price 300 and router price 500 for one profile gives
        // 500.
        return recorded + routerRepo.repairZeroSales(rid, routerProfiles.filterValues { it > 0 } + profilePrices.filterValues { it > 0 })
    }

    /**
     * One guard pass for the ACTIVE router: inspect vouchers, auto-repair
     * expired-but-still-active, unreadable-date and used-without-expiry ones,
     * publish the result. Returns the report.
     */
    suspend fun runCycle(autoRepair: Boolean = true): VoucherHealthReport? {
        if (!prefs.expiryGuardEnabled) {
            // Guard disabled: only sales are recorded, nothing is repaired.
            syncSales()
            return null
        }
        // Returns the previous report, which may still be null, while another pass is running.
        if (!mutex.tryLock()) return _lastReport.value
        try {
            val active = routerRepo.getActiveRouter() ?: return null
            // Reconnect and confirm the router is reachable before reading it.
            routerRepo.ensureConnected()
            if (!routerRepo.activeReachable()) return null
            return withTimeoutOrNull(120_000) {
                // A failure to set up the expiry engine is ignored and the scan still runs.
                runCatching { planRepo.ensureExpiryEngine(planRepo.deviceTimezone()) }
                val report = planRepo.scanVoucherHealth().getOrNull() ?: return@withTimeoutOrNull null
                // Only these three states count; other health states never trigger a repair.
                val safeIssues = report.count(VoucherHealth.EXPIRED_STILL_ACTIVE) +
                    report.count(VoucherHealth.UNREADABLE_DATE) +
                    report.count(VoucherHealth.USED_WITHOUT_EXPIRY)
                // Example: with clockOk false and four issues, nothing is repaired and the scanned
                // report is published as is.
                val working = if (autoRepair && report.clockOk && safeIssues > 0) {
                    // Repair only when the router clock is trusted, then rescan.
                    planRepo.repairVoucherHealth(report, UsedWithoutExpiryPolicy.NOW_PLUS_VALIDITY)
                    // If the rescan fails, the pre-repair report is published.
                    planRepo.scanVoucherHealth().getOrNull() ?: report
                } else report
                // Published before the sales and assistant steps, so a failure in those cannot
                // hold the report back.
                _lastReport.value = working
                // Record sales off the same working report.
                runCatching { active.id?.let { recordSales(it, working) } }
                // Activity assistant: guard journal of the active router,
                // then report, expiry and daily rules.
                val guardNames = runCatching {
                    val activeId = routerRepo.getActiveRouter()?.id
                    if (activeId == null) emptySet()
                    else {
                        // getOrThrow sends a log read failure to the enclosing runCatching, which
                        // gives an empty name set.
                        val state = routerRepo.readGuardLog().getOrThrow()
                        // If a voucher name repeats, the later check's profile wins.
                        val nameToProfile = working.checks.associate { it.name to it.profile }
                        val (fresh, first) = journal.ingest(activeId, state, nameToProfile)
                        // First snapshot is a baseline only: no notification
                        // for old log history.
                        if (!first) assistant.onGuardEvents(fresh, routerRepo.getActiveRouter())
                        // The names of all journal entries are returned, not just the fresh ones.
                        journal.entries(activeId).map { it.name }.toSet()
                    }
                }.getOrDefault(emptySet())
                // Each assistant call is wrapped separately, so one failure does not skip the
                // calls after it.
                runCatching { assistant.onReport(working, guardNames) }
                runCatching { assistant.expiringSoon(working) }
                runCatching { assistant.dailyReportIfDue() }
                working
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Background fleet cycle: reads the guard log of every NON-active router
     * and passes its new events to the activity assistant. The active router
     * is covered by [runCycle]. Throttled to 5 min unless forced.
     */
    suspend fun fleetCycle(force: Boolean = false) {
        if (!prefs.expiryGuardEnabled) return
        val now = Clock.System.now().toEpochMilliseconds()
        // The window is 300,000 ms; an unforced call made 200,000 ms after the last pass returns
        // here.
        if (!force && now - lastFleetMs < 5 * 60_000) return
        // Set before the loop, so a pass in which every router times out still resets the
        // throttle.
        lastFleetMs = now
        val activeId = routerRepo.getActiveRouter()?.id
        for (r in routerRepo.listRouters().filter { it.id != activeId }) {
            // Per-router budget: one offline router must not stall the rest.
            withTimeoutOrNull(25_000) {
                val state = routerRepo.readGuardLogFor(r).getOrNull() ?: return@withTimeoutOrNull
                // No scan exists for non-active routers, so no name-to-profile map is supplied.
                val (fresh, first) = journal.ingest(r.id, state, emptyMap())
                if (!first) runCatching { assistant.onGuardEvents(fresh, r) }
            }
        }
    }

    /**
     * Not guarded by the mutex; the next runCycle overwrites this value.
     */
    fun publish(report: VoucherHealthReport) { _lastReport.value = report }
}
