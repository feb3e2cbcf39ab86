/*
 * Serializable request naming a ticket pack and currency; gateway defaults to an empty string when
 * not given.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class TicketPackRequest(
    val packId: Int,
    val currency: String,
    val gateway: String = ""
)
