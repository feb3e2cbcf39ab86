/*
 * Holds one Hotspot account's fields alongside its AccountSpec offer and derives usage ratios from
 * them. Each fraction divides what was consumed by the matching spec limit and clamps the result
 * to 0–1. It returns null when that limit is absent or not positive, and exhausted builds on the
 * time and data fractions.
 */
package com.obtelin.ticket.data.accounts

/**
 * Un compte Hotspot tel que RouterOS le connaît, joint à son offre ObteLin.
 */
data class NamedAccount(
    val id: String,
    val name: String,
    val password: String,
    val profile: String,
    val comment: String,
    val spec: AccountSpec,
    val uptime: String,
    val uptimeSeconds: Long,
    val bytes: Long,
    val disabled: Boolean,
    /** Date d'expiration, si l'offre en a une. */
    val expires: String?,
    /** Le compte est expiré. */
    val expired: Boolean,
    /** Le compte est ralenti. */
    val throttled: Boolean,
    val learned: List<String>,
    /** Compte enregistré depuis l'app ; absent → compte existant. */
    val own: Boolean,
) {
    /** Part du temps consommé, entre 0 et 1 ; `null` sans limite de temps. */
    val timeFraction: Float? get() =
        spec.uptimeMinutes?.takeIf { it > 0 }?.let { (uptimeSeconds / 60f / it).coerceIn(0f, 1f) }

    /**
     * Bytes are turned into mebibytes and divided by dataMb; for example, 150 MiB used against a
     * limit of 100 gives 1.5, which is clamped to 1.
     */
    val dataFraction: Float? get() =
        spec.dataMb?.takeIf { it > 0 }?.let { (bytes / (1024f * 1024f) / it).coerceIn(0f, 1f) }

    /**
     * Same method in gibibytes against fupGb, converted to Float before dividing.
     */
    val fupFraction: Float? get() =
        spec.fupGb?.takeIf { it > 0.0 }?.let { (bytes / (1024f * 1024f * 1024f) / it.toFloat()).coerceIn(0f, 1f) }

    /**
     * A missing limit counts as 0, so an account with neither a time nor a data limit is never
     * exhausted; the FUP ratio is not considered.
     */
    val exhausted: Boolean get() = (timeFraction ?: 0f) >= 1f || (dataFraction ?: 0f) >= 1f
}
