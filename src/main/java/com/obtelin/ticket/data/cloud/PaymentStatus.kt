/*
 * Serializable payment state; any omitted field decodes as pending, inactive, an empty plan name
 * and a null expiry.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatus(
    val status: String = "pending",
    val active: Boolean = false,
    val planName: String = "",
    val expiresAtEpochMs: Long? = null
)
