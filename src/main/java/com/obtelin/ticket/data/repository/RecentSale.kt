/*
 * Holds one sale's username, plan name, amount and epoch-millisecond sale time.
 */
package com.obtelin.ticket.data.repository

data class RecentSale(
    val id: String,
    val username: String,
    val planName: String,
    val amount: Double,
    val soldAtEpochMs: Long,
)
