/*
 * Applies fixes for the vouchers a health report flags, in a fixed sequence: engine install,
 * comment rewrites for unreadable dates, expiry backfill, then capping or disabling expired active
 * users, each a setRow on /ip/hotspot/user. Each successful write raises its category counter, and
 * each failed one raises the shared failures count, which also absorbs failed engine profiles.
 * Progress is reported at fixed fractions between stages.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.expiry.VoucherHealth
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import kotlinx.datetime.LocalDateTime

/**
 * Repairs the vouchers flagged by a health report: installs the expiry engine where needed, normalizes
 * unreadable expiry dates, backfills missing expiries and expires vouchers that are still active.
 * Returns per-category counts.
 */
internal suspend fun PlanRepository.repairVoucherHealthWork(
    onProgress: (Float) -> Unit,
    report: VoucherHealthReport,
    usedPolicy: UsedWithoutExpiryPolicy,
): PlanRepository.RepairOutcome {
    onProgress(0.05f)
    var engineProfiles = 0
    var failures = 0
    // The engine is installed when it is unhealthy or any profile still lacks it; otherwise
    // engineProfiles stays 0.
    if (!report.engineHealthy || report.profilesNeedingEngine.isNotEmpty()) {
        val r = installEngine(true, report.clockOk, deviceTimezone())
        engineProfiles = r.profilesOk; failures += r.failedProfiles.size
    }
    onProgress(0.3f)
    val clockT = getRouterClock().getOrNull()
    // A missing or unset router clock gives null, which skips the whole backfill stage because
    // that stage needs a current time.
    val now: LocalDateTime? = if (clockT == null || clockT.looksUnset) null else parseRouterLocalDateTime(clockT)
    var normalized = 0; var backfilled = 0; var deleted = 0

    // 1) unreadable date with a known expiry: rewrite the comment as "<iso> <rest>", dropping the first two tokens.
    report.checks.filter { it.health == VoucherHealth.UNREADABLE_DATE && it.expiresAt != null }.forEach { vc ->
        val tokens = vc.comment.trim().split(' ')
        // For "a b note x" the rest is "note x", so everything after the first two tokens is kept;
        // a two-token comment becomes just the ISO date.
        val rest = tokens.drop(2).joinToString(" ")
        val newComment = VoucherClassifier.formatIso(vc.expiresAt!!) + if (rest.isBlank()) "" else " $rest"
        client.setRow("/ip/hotspot/user", vc.id, mapOf("comment" to newComment))
            .onSuccess { normalized++ }.onFailure { failures++ }
    }
    onProgress(0.5f)
    // 2) USED without any expiry: backfill per policy (skipped under NOW_PLUS_VALIDITY when the profile has no validity).
    if (now != null) {
        report.checks.filter { it.health == VoucherHealth.USED_WITHOUT_EXPIRY }.forEach { vc ->
            val eng = report.profiles[vc.profile]
            // A profile absent from the report counts as validity 0, so NOW_PLUS_VALIDITY writes
            // nothing for its users.
            val validity = eng?.validitySeconds ?: 0L
            val base = when (usedPolicy) {
                UsedWithoutExpiryPolicy.EXPIRE_NOW -> now
                UsedWithoutExpiryPolicy.NOW_PLUS_VALIDITY -> if (validity > 0) now.plusSeconds(validity) else null
            }
            if (base != null) {
                client.setRow("/ip/hotspot/user", vc.id, mapOf("comment" to VoucherClassifier.formatIso(base)))
                    .onSuccess { backfilled++ }.onFailure { failures++ }
            }
        }
    }
    onProgress(0.7f)
    // 3) expired-but-still-active: profiles with a notice get limit-uptime=1s, others are disabled;
    //    the comment is prefixed with "jpx".
    val tobeExpired = report.checks.filter { it.health == VoucherHealth.EXPIRED_STILL_ACTIVE }
    tobeExpired.forEach { vc ->
        val isPause = report.profiles[vc.profile]?.notice ?: false
        val params = if (isPause)
            mapOf("limit-uptime" to "1s", "comment" to "jpx ${vc.comment}")
        else
            mapOf("disabled" to "yes", "comment" to "jpx ${vc.comment}")
        client.setRow("/ip/hotspot/user", vc.id, params)
            .onSuccess { if (isPause) deleted++ else deleted++ }.onFailure { failures++ }
    }
    // kick touched users so the cap/disable takes effect now
    disconnectUsers(tobeExpired.map { it.name }.toSet())
    onProgress(1f)
    return PlanRepository.RepairOutcome(deleted, backfilled, normalized, engineProfiles, failures)
}
