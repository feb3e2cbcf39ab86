/*
 * Summarises the outcome of configuring expiry on the router: clock result, timezone, profile
 * counts, failed profiles and any error.
 */
package com.obtelin.ticket.data.repository

/**
 * Resumen de "Configurar expiración en el router": si el reloj quedó
 * configurado, con qué timezone, y qué profiles fallaron.
 */
data class ExpirySetupReport(
    val clockOk: Boolean,
    val timezone: String,
    val profilesOk: Int,
    val profilesTotal: Int,
    val failedProfiles: List<String> = emptyList(),
    val error: String? = null,
) {
    /**
     * Success rests on clockOk, a null error and an empty failedProfiles list. The profile counts
     * do not enter it.
     */
    val allOk: Boolean get() = clockOk && error == null && failedProfiles.isEmpty()
}
