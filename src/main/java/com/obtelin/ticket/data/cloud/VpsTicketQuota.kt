package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * 月額クォータ。
 */
@Serializable
data class VpsTicketQuota(
    val month: String = "",
    val used: Int = 0,
    val limit: Int = -1,
    val unlimited: Boolean = true,
    val remaining: Int? = null,
    val resetsAt: String = "",
    val granted: Int = 0,
    val credits: Int = 0,
    val monthRemaining: Int? = null
)
