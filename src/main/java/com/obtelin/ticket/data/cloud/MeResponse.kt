/*
 * Serializable pairing of a cloud user with an optional subscription, null when absent.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: CloudUser,
    val subscription: SubscriptionState? = null
)
