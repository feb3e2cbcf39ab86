/*
 * Models an authentication reply decoded with kotlinx.serialization.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Missing keys take defaults: empty, null or false, except ok, which defaults to true.
 */
@Serializable
data class AuthResponse(
    val token: String = "",
    val user: CloudUser? = null,
    val subscription: SubscriptionState? = null,
    val needsVerification: Boolean = false,
    val email: String = "",
    val ok: Boolean = true,
)
