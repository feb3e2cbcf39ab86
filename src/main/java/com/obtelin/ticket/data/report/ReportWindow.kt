/*
 * Holds an inclusive date range of 1 to 366 days and turns it into half-open epoch-millisecond
 * bounds for a time zone; presets build ranges ending today.
 */
package com.obtelin.ticket.data.report

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

data class ReportWindow(
    val from: LocalDate,
    val through: LocalDate,
) {
    init {
        // Equal dates give one day; the longest allowed range is from Jan 1 to Dec 31 of a leap
        // year, where daysUntil is 365.
        require(from <= through && from.daysUntil(through) < 366) { "Choisissez une période de 1 à 366 jours." }
    }

    fun start(zone: TimeZone): Long = from.atStartOfDayIn(zone).toEpochMilliseconds()

    // Start of the day after `through`, so the whole last day is included.
    fun endExclusive(zone: TimeZone): Long = through.plus(DatePeriod(days = 1)).atStartOfDayIn(zone).toEpochMilliseconds()

    companion object {
        fun preset(value: ReportPreset, today: LocalDate): ReportWindow {
            val from = when (value) {
                // Six days back plus today makes seven days inclusive.
                ReportPreset.LAST_7 -> today.minus(DatePeriod(days = 6))
                ReportPreset.LAST_30 -> today.minus(DatePeriod(days = 29))
                ReportPreset.MONTH -> LocalDate(today.year, today.monthNumber, 1)
                // Starts as a single-day range on today.
                ReportPreset.CUSTOM -> today
            }
            return ReportWindow(from, today)
        }
    }
}
