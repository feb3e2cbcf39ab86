/*
 * Pairs the current and previous sales summaries for one report period and derives changes between
 * them. Every difference is a getter recomputed on each read, so it always matches the summaries.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SalesComparison(
    val period: ReportPeriod,
    val current: SalesSummary = SalesSummary(),
    val previous: SalesSummary = SalesSummary(),
    val currency: String = "CDF",
) {
    // Differences
    val revenueDelta: Double get() = current.revenue - previous.revenue
    val ticketDelta: Int get() = current.ticketCount - previous.ticketCount

    // Percentage change relative to previous (null unless previous is positive)
    val revenueDeltaPct: Double? get() = if (previous.revenue > 0.0) (revenueDelta / previous.revenue) * 100.0 else null
    /**
     * Converts to Double before dividing, so 9 tickets against 12 gives -25.0 rather than integer
     * zero.
     */
    val ticketDeltaPct: Double? get() = if (previous.ticketCount > 0) (ticketDelta.toDouble() / previous.ticketCount) * 100.0 else null

    /**
     * Zero counts as up, so an unchanged total reads as an increase.
     */
    val revenueUp: Boolean get() = revenueDelta >= 0.0
    val ticketsUp: Boolean get() = ticketDelta >= 0
}
