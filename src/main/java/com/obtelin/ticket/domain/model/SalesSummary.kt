/*
 * Holds total revenue and ticket count, with a derived average price per ticket.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SalesSummary(
    val revenue: Double = 0.0,
    val ticketCount: Int = 0
) {
    /**
     * Returns 0.0 when there are no tickets instead of dividing by zero; for example, 90.0 over 3
     * gives 30.0.
     */
    val avgPerTicket: Double get() = if (ticketCount > 0) revenue / ticketCount else 0.0
}
