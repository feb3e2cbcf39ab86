package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Un partage d'un VPS existant. */
@Serializable
data class VpsShare(
    val clientId: Int = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "operator",
    val expiresAt: String? = null
)
