package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * A voucher code with its limits, price and usage data.
 */
@Serializable
data class RoamingVoucher(
    val id: Int = 0,
    val code: String = "",
    val password: String = "",
    val profile: String = "",
    val validitySeconds: Long = 0,
    val dataLimitBytes: Long? = null,
    val rateLimit: String? = null,
    val sharedUsers: Int = 1,
    val price: Double = 0.0,
    val disabled: Boolean = false,
    val firstUsedAt: String? = null,
    val expiresAt: String? = null,
    val bytesUsed: Long = 0,
    val lastRouterId: Int? = null,
    val state: String = "new",
)
