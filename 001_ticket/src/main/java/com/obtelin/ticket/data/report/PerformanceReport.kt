/*
 * Holds the dashboard's aggregated rows and per-status counts for one window, deriving revenue and
 * created totals on each read instead of storing them.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.domain.model.TicketStatus

/**
 * The performance dashboard aggregated over the selected window.
 */
data class PerformanceReport(
    val window: ReportWindow,
    /** The sales in the window. */
    val sales: List<ReportSale>,
    val plans: List<PerformanceRow>,
    val operators: List<PerformanceRow>,
    val days: List<DailySales>,
    val statuses: Map<TicketStatus, Int>,
    /** Plan / operator names available in the window. */
    val availablePlans: List<String>,
    val availableOperators: List<String>,
) {
    /**
     * Recomputed from sales on every access; an empty list gives 0.0.
     */
    val revenue: Double
        get() = sales.sumOf { it.amount }

    /**
     * Adds up the per-status counts, so counts of 3 and 2 yield 5; an empty map gives 0.
     */
    val created: Int
        get() = statuses.values.sum()
}
