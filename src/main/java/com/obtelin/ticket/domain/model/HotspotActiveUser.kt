package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** Session HotSpot active sur le routeur. */
@Serializable
data class HotspotActiveUser(
    val id: String,
    val user: String,
    val address: String,
    val macAddress: String,
    val uptime: String,
    val bytesIn: Long,
    val bytesOut: Long,
)
