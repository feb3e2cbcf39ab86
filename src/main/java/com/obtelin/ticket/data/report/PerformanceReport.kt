/*
 * Holds the dashboard's aggregated rows and per-status counts for one window, deriving revenue and
 * created totals on each read instead of storing them.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.domain.model.TicketStatus
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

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

/*
 * Builds one window's performance report. Sales are cut to the window's time range, then to the
 * optional plan and operator. That selection feeds the per-plan and per-operator totals and the
 * daily series. Ticket status counts apply only the plan and operator filter, and the plan and
 * operator lists ignore both filters.
 */
fun buildPerformanceReport(
    window: ReportWindow,
    sales: List<ReportSale>,
    tickets: List<ReportTicket>,
    zone: TimeZone,
    plan: String? = null,
    operator: String? = null,
): PerformanceReport {
    val start = window.start(zone)
    val end = window.endExclusive(zone)
    // Half-open range: a sale stamped exactly at end belongs to the next window.
    val periodSales = sales.filter { it.at in start until end }
    val selected = periodSales.filter {
        (plan == null || it.plan == plan) && (operator == null || it.operator == operator)
    }
    val daily = selected.groupBy {
        Instant.fromEpochMilliseconds(it.at).toLocalDateTime(zone).date
    }

    // Ticket counts are distinct IDs, so two sales of one ticket count once. Rows sort by amount
    // descending, with ties broken by label.
    fun group(key: (ReportSale) -> String): List<PerformanceRow> =
        selected.groupBy(key).map { (label, xs) ->
            PerformanceRow(label, xs.map { it.ticketId }.distinct().size, xs.sumOf { it.amount })
        }.sortedWith(compareByDescending<PerformanceRow> { it.amount }.thenBy { it.label })

    // The days run inclusively, so through two days after from gives offsets 0..2 and three
    // entries. Days with no sales get 0.
    val dailySales = (0..window.from.daysUntil(window.through)).map { offset ->
        val day = window.from.plus(DatePeriod(days = offset))
        DailySales(day, daily[day].orEmpty().sumOf { it.amount })
    }
    val selectedTickets = tickets.filter {
        (plan == null || it.plan == plan) && (operator == null || it.operator == operator)
    }
    val ticketStatus = selectedTickets.groupingBy { it.status }.eachCount()
    // Built before the plan and operator filters, so the choice lists keep every option.
    val allPlans = (periodSales.map { it.plan } + tickets.map { it.plan }).distinct().sorted()
    val allOperators =
        (periodSales.map { it.operator } + tickets.map { it.operator }).distinct().sorted()
    return PerformanceReport(
        window = window,
        sales = selected,
        plans = group { it.plan },
        operators = group { it.operator },
        days = dailySales,
        statuses = ticketStatus,
        availablePlans = allPlans,
        availableOperators = allOperators,
    )
}
