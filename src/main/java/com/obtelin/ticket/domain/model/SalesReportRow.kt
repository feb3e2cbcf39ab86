/*
 * One report line: a plan's ticket count and revenue, with an optional operator id.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SalesReportRow(
    val planName: String,
    val ticketCount: Int,
    val revenue: Double,
    val operatorId: String? = null,
)
