/*
 * Combines the per-voucher expiry checks with the router's guard, clock and scheduler flags into
 * one snapshot, which the UI reads through derived properties. count, problems and
 * profilesNeedingEngine scan checks again on every access, so nothing is cached. summary tests its
 * conditions in order, so the most blocking one wins.
 */
package com.obtelin.ticket.data.expiry

/** Synthèse de l'état d'expiration des jetons du routeur. */
data class VoucherHealthReport(
    val checks: List<VoucherCheck>,
    val profiles: Map<String, ProfileEngine>,
    val guardInstalled: Boolean,
    val guardEnabled: Boolean,
    val guardUpToDate: Boolean,
    val clockOk: Boolean,
    /**
     * `/system/scheduler` n'exécute pas le gardien sur ce routeur : le gardien
     * peut être présent et activé sans que l'expiration ait lieu.
     */
    val schedulerBlocked: Boolean = false,
    val scannedAtEpochMs: Long,
) {
    /**
     * Counts the checks whose health equals h; a health value that no check has gives 0.
     */
    fun count(h: VoucherHealth) = checks.count { it.health == h }

    /** Jetons dans un état qui doit déclencher l'invite de réparation. */
    val problems: Int
        get() = checks.count { it.health.needsAttention }

    /** Vrai si le moteur d'expiration tourne réellement (gardien sain, horloge OK et planificateur non bloqué). */
    val engineHealthy: Boolean
        get() = guardInstalled && guardEnabled && guardUpToDate && clockOk && !schedulerBlocked

    /** Profils portant au moins un jeton géré, mais sans gardien d'expiration à jour. */
    val profilesNeedingEngine: List<String>
        get() = checks.filter { it.health != VoucherHealth.UNMANAGED }
            .map { it.profile }
            .distinct()
            .filter { p -> profiles[p]?.let { it.upToDate } != true }

    /** Message court du bandeau d'état, du plus bloquant au plus rassurant. */
    fun summary(): String = when {
        // Tested first, so an unset clock is reported even when the scheduler is blocked or the
        // guard is missing.
        !clockOk -> "Horloge du routeur non réglée : expiration suspendue"
        schedulerBlocked -> "Planificateur bloqué par le routeur : expiration inactive"
        // An installed and enabled guard that is out of date is reported before the voucher
        // count; for example, problems = 3 gives "3 jeton(s) à réparer".
        guardInstalled && guardEnabled && !guardUpToDate -> "Gardien d'expiration obsolète : expiration non garantie"
        guardInstalled && guardEnabled ->
            if (problems > 0) "$problems jeton(s) à réparer" else "Expiration protégée"
        else -> "Gardien d'expiration absent"
    }
}
