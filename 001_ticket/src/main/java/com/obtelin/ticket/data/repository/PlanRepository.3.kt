/*
 * Scans a RouterOS hotspot's user profiles and users into a voucher health report, and hands
 * repairs to a separate worker. A scan reads the expiry diagnostics, then the profile table, then
 * the user table. It classifies each user against the profiles, keyed by name, and against the
 * router clock. It then caches the report summary in preferences for the active router. Both
 * public calls run on the default dispatcher, and a repair passes this repository itself to the
 * worker.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

class PlanRepository(
    private val client: MikrotikClient,
    private val prefs: AppPreferences,
) {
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
                clockValid = now != null && now.year >= 2025,
                schedulerBlockedByDeviceMode = schedulerBlockedByDeviceMode(),
                generatedAtMillis = Clock.System.now().toEpochMilliseconds(),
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
        repairVoucherHealthWork(onProgress, report, this@PlanRepository, usedPolicy)
    }

}
