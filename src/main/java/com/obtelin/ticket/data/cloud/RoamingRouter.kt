package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

// ── Roaming router ──
@Serializable
data class RoamingRouter(
    val id: Int = 0,
    val name: String = "",
    val online: Boolean = false,
    val roaming: Boolean = false,
)
