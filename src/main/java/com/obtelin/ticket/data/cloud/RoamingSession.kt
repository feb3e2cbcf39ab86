package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * 漫游会话。
 */
@Serializable
data class RoamingSession(
    val code: String = "",
    val routerId: Int = 0,          // 哪台路由
    val routerName: String = "",
    val mac: String = "",
    val ip: String = "",
    val bytes: Long = 0L,
    val live: Boolean = false,
    val startedAt: String? = null,
    val updatedAt: String? = null
)
