/*
 * Collects the results of checking ticket expiry on a router and derives two verdicts from them.
 * guardUpToDate holds only when the guard is installed, enabled and its comment equals
 * MikrotikScripts.guardComment for the given retention, so a guard built for other retention days
 * counts as stale. clockLooksWrong fires when RouterClock reports an unset clock or the drift
 * exceeds the tolerance. With all defaults, it reports no guard and an unsuspected clock.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikScripts
import kotlin.math.abs

/**
 * Diagnóstico de la expiración de tickets en el router:
 *   - el reloj del router parece sin configurar o desfasado;
 *   - el guardián no está instalado/activo;
 *   - el guardián quedó desactualizado (otra retención).
 */
data class ExpiryDiagnostics(
    val clock: RouterClock? = null,
    val activeProfiles: Set<String> = emptySet(),
    val currentProfiles: Set<String> = emptySet(),
    val clockDriftMinutes: Long? = null,
    val guardInstalled: Boolean = false,
    val guardEnabled: Boolean = false,
    val guardComment: String = "",
) {
    /** ¿El guardián está instalado, activo y coincide (en comentario) con el que generaría este panel? */
    fun guardUpToDate(retentionDays: Int): Boolean =
        guardInstalled && guardEnabled && guardComment == MikrotikScripts.guardComment(retentionDays)

    /** Reloj sospechoso (sin configurar o con drift mayor a la tolerancia). */
    val clockLooksWrong: Boolean
        get() = clock?.looksUnset == true ||
            (clockDriftMinutes != null && abs(clockDriftMinutes) > CLOCK_DRIFT_TOLERANCE_MIN)

    /**
     * The absolute drift must be strictly greater than this tolerance: drifts of 5 or -5 pass, 6
     * or -6 flag the clock. A null drift is never compared.
     */
    companion object {
        /** A más de esto lo trato como reloj desfasado. */
        const val CLOCK_DRIFT_TOLERANCE_MIN = 5L
    }
}
