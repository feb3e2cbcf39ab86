package com.obtelin.ticket.data.report

import kotlinx.datetime.LocalDate

/** Sales amount for a single day of the trend. */
data class DailySales(val day: LocalDate, val amount: Double)
