package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Representación de un usuario de HotSpot en el router.
 */
@Serializable
data class HotspotUserInfo(
    val id: String,
    val name: String,
    val profile: String = "",
    val disabled: Boolean = false,
    val comment: String = "",
    val uptime: String = "",
    val bytesIn: Long = 0L,
    val bytesOut: Long = 0L
)
