/*
 * Pairs a ticket's plan and operator with its TicketStatus.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.domain.model.TicketStatus

data class ReportTicket(
    val plan: String,
    val operator: String,
    val status: TicketStatus,
)
