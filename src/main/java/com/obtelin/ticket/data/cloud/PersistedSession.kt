package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** 本地缓存的会话。 */
@Serializable
internal data class PersistedSession(
    val user: CloudUser,
    val subscription: SubscriptionState = SubscriptionState(),
    val savedAtEpochMs: Long = 0L,
)
