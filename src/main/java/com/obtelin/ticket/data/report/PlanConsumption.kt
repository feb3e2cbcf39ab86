/*
 * One plan's price, sales, revenue, consumed bytes, uptime and unsold stock.
 */
package com.obtelin.ticket.data.report

/**
 * Consommation par plan : octets et temps consommés par les achats de ce plan,
 * et stock encore invendu.
 */
data class PlanConsumption(
    val profile: String,
    val price: Double,
    val sold: Int,
    val revenue: Double,
    val bytes: Long,
    val uptimeSeconds: Long,
    val unusedStock: Int,
) {
    /**
     * Integer division truncates: 1000 bytes over 3 sold gives 333. Zero sold gives 0.
     */
    val avgBytes: Long get() = if (sold > 0) bytes / sold else 0
}
