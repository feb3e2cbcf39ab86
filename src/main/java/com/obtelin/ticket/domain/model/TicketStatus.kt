/*
 * Four states a ticket can be in, serializable with kotlinx.serialization.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class TicketStatus { ACTIVE, USED, EXPIRED, INVALIDATED }
