/*
 * Holds one internet plan's settings as a serializable value, and derives a compact validity
 * string from the minute duration when no explicit validity is set.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class InternetPlan(
    val id: String,
    val name: String,
    val durationMinutes: Long,
    val dataLimitBytes: Long? = null,
    val rateLimit: String? = null,
    val price: Double = 0.0,
    val currency: String = "CDF",
    val timeType: PlanTimeType = PlanTimeType.ELAPSED,
    val routerProfileName: String? = null,
    val sharedUsers: Int = 1,
    val sellingPrice: Double = 0.0,
    val lockUser: Boolean = false,
    val addressPool: String? = null,
    val parentQueue: String? = null,
    val validity: String? = null,
    val gracePeriod: String = "5m",
    val expiryMode: PlanExpiryMode = PlanExpiryMode.REMOVE,
    val routerId: String = ""
) {
    // Uses the explicit validity when set, otherwise builds one like "1d2h30m" from the duration.
    fun effectiveValidity(): String {
        // A blank validity counts as unset, so whitespace falls through to the computed form.
        if (!validity.isNullOrBlank()) return validity

        // For example, 1590 minutes gives totalHours 26 and minutes 30, then days 1 and hours 2,
        // which builds "1d2h30m".
        val totalHours = durationMinutes / 60
        val minutes = durationMinutes % 60
        val days = totalHours / 24
        val hours = totalHours % 24

        return buildString {
            if (days > 0) append("${days}d")
            if (hours > 0) append("${hours}h")
            // isEmpty makes a zero duration produce "0m" rather than an empty string. 120 minutes
            // gives just "2h".
            if (minutes > 0 || isEmpty()) append("${minutes}m")
        }
    }
}
