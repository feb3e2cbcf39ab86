package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Liste aller Shares. */
@Serializable
data class VpsShares(val shares: List<VpsShare> = emptyList())
