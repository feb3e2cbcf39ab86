/*
 * One grouped row, with its distinct ticket count and summed amount.
 */
package com.obtelin.ticket.data.report

data class PerformanceRow(val label: String, val tickets: Int, val amount: Double)
