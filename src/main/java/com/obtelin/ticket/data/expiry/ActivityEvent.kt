/*
 * Serializable activity entry with a kind, title, body and a timestamp in epoch milliseconds.
 */
package com.obtelin.ticket.data.expiry

import kotlinx.serialization.Serializable

@Serializable
data class ActivityEvent(
    val id: String,
    val kind: ActivityKind,
    val title: String,
    val body: String,
    val atEpochMs: Long,
    val routerId: String = "",
)
