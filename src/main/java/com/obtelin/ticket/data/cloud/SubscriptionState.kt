package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Subscription state as served by the backend.
 *
 *  - [lapsed] signals that the plan has run out.
 *  - [status] is the payment status, [pendingPlanName] the plan a payment
 *    is in flight for.
 *  - All fields have defaults, so a partial payload still decodes.
 */
@Serializable
data class SubscriptionState(
    val plan: String = "none",
    val planName: String = "",
    val active: Boolean = false,
    val provider: String? = null,
    val expiresAtEpochMs: Long? = null,
    val maxRouters: Int = 0,
    val status: String = "none",
    val pendingPlanName: String = "",
    val lapsed: Boolean = false
)
