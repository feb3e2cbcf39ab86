/*
 * Builds a performance report for one router over a report window, with the system time zone
 * turning the window into epoch-millisecond bounds. Sales and ticket rows are read from the local
 * database and mapped to report types, with blank or null operator ids labelled "Non attribué".
 * Both lists, together with the plan and operator arguments, go to buildPerformanceReport. The
 * method is synchronous and reads only the database.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.data.report.ReportSale
import com.obtelin.ticket.data.report.ReportTicket
import com.obtelin.ticket.data.report.ReportWindow
import com.obtelin.ticket.data.report.buildPerformanceReport
import kotlinx.datetime.TimeZone

internal class PerformanceReportQuery(
    private val window: ReportWindow,
    private val repository: TicketRepository,
    private val routerId: String,
    private val plan: String?,
    private val operator: String?,
) {
    operator fun invoke(): PerformanceReport {
        // The same zone is used for the bounds and passed on to the report builder, so both see
        // the same day boundaries.
        val zone = TimeZone.currentSystemDefault()
        val start = window.start(zone)
        val end = window.endExclusive(zone)
        val sales = repository.db.obteLinDatabaseQueries
            .selectSalesBetweenRouter(routerId, start, end - 1)
            .executeAsList()
            .map { row ->
                ReportSale(
                    ticketId = row.ticketId,
                    plan = row.planName,
                    operator = row.operatorId?.takeIf { it.isNotBlank() } ?: "Non attribué",
                    amount = row.amount,
                    at = row.soldAtEpochMs,
                )
            }
        val tickets = repository.db.obteLinDatabaseQueries
            .selectReportTickets(routerId, start, end)
            .executeAsList()
            .map { row ->
                ReportTicket(
                    plan = row.planName,
                    operator = row.operatorId?.takeIf { it.isNotBlank() } ?: "Non attribué",
                    status = com.obtelin.ticket.domain.model.TicketStatus.valueOf(row.status),
                )
            }
        return buildPerformanceReport(window, sales, tickets, zone, plan, operator)
    }
}
