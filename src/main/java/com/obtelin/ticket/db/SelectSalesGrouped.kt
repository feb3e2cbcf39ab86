/*
 * Holds one grouped sales row; revenue is nullable, unlike ticketCount.
 */
package com.obtelin.ticket.db

data class SelectSalesGrouped (
    val planName: String,
    val ticketCount: Long,
    val revenue: Double?,
)
