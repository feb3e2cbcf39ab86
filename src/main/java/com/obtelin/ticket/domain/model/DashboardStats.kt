/*
 * Ticket status counts and daily, weekly and monthly revenue, all zero by default.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from the input when decoded.
 */
@Serializable
data class DashboardStats(
    val totalTickets: Int = 0,
    val activeTickets: Int = 0,
    val expiredTickets: Int = 0,
    val invalidatedTickets: Int = 0,
    val revenueToday: Double = 0.0,
    val revenueWeek: Double = 0.0,
    val revenueMonth: Double = 0.0,
    val currency: String = "USD"
)
