package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

// ── Roaming profile ──
@Serializable
data class RoamingProfile(
    val name: String,
    val validitySeconds: Long,
    val dataLimitBytes: Long? = null,
    val rateLimit: String? = null,
    val sharedUsers: Int = 1,
    val price: Double = 0.0,
)
