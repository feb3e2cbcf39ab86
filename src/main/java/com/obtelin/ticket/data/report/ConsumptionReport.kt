/*
 * Holds consumption figures computed for one window, with average revenue per sale derived when
 * read.
 */
package com.obtelin.ticket.data.report

/**
 * Rapport de consommation sur une fenêtre donnée.
 */
data class ConsumptionReport(
    val window: ConsumptionWindow,
    val plans: List<PlanConsumption>,
    val topVouchers: List<VoucherConsumption>,
    val soldTotal: Int,
    val revenueTotal: Double,
    val bytesTotal: Long,
    val bytesDown: Long,
    val bytesUp: Long,
    val uptimeTotalSeconds: Long,
    val unusedTotal: Int,
    /** Tickets utilisés mais sans date connue. */
    val undatedUsed: Int,
    /** Ventes par jour : (jour, nombre). */
    val dailySold: List<Pair<String, Int>>,
) {
    /**
     * Guards against zero sales: 150.0 over 3 sold gives 50.0, and no sales gives 0.0.
     */
    val avgRevenue: Double get() = if (soldTotal > 0) revenueTotal / soldTotal else 0.0
}
