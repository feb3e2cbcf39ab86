/*
 * Serializable reply with ticket packs and a purchased count; missing fields decode as an empty
 * list and zero.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class TicketPacksResponse(
    val packs: List<TicketPack> = emptyList(),
    val purchased: Int = 0
)
