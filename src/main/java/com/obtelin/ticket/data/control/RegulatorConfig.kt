/*
 * Sets a gigabyte budget, a monthly reset day and two rate strings.
 */
package com.obtelin.ticket.data.control

data class RegulatorConfig(
    val budgetGb: Int = 100,
    val resetDay: Int = 1,      // jour du mois
    val ecoRate: String = "3M",
    val criticalRate: String = "512k"
)
