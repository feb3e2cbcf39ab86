/*
 * Records one sale with ticket id, plan, operator, amount and a Long timestamp.
 */
package com.obtelin.ticket.data.report

data class ReportSale(
    val ticketId: String,
    val plan: String,
    val operator: String,
    val amount: Double,
    val at: Long,
)
