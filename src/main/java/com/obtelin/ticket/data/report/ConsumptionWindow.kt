/*
 * Report periods in days; ALL has no day limit (null).
 */
package com.obtelin.ticket.data.report

enum class ConsumptionWindow(val days: Int?) {
    TODAY(1), WEEK(7), MONTH(30), ALL(null)
}
