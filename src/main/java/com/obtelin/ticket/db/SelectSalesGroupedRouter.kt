/*
 * Holds one grouped sales row: plan name, ticket count and nullable revenue.
 */
package com.obtelin.ticket.db

data class SelectSalesGroupedRouter(
  val planName: String,
  val ticketCount: Long,
  val revenue: Double?
)
