package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** One purchasable ticket bundle. */
@Serializable
data class TicketPack(
    val id: Int = 0, val name: String = "",
    val tickets: Int = 0,
    val priceCdf: Double = 0.0, val priceUsd: Double = 0.0,
    val badge: String = "",
)
