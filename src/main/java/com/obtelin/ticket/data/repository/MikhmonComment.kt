/*
 * Reads the voucher comment that ticket generation writes on the router,
 * "<vc|up>-<batch>-<MM.dd.yy>-<note>" (the date from TicketRepository.mikhmonDate), and turns its
 * generation date into epoch milliseconds at local midnight. The format carries no validity,
 * selling price or operator, so those read as blank, 0 and null.
 */
package com.obtelin.ticket.data.repository

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

data class MikhmonComment(
    val mode: String,
    val batch: String,
    /** Generation date as written, MM.dd.yy. */
    val date: String,
    val note: String,
    val validity: String = "",
    val sellingPrice: Double = 0.0,
    val operatorId: String? = null,
) {
    companion object {
        private val format = Regex("""^(vc|up)-(\d{2,4})-(\d{2}\.\d{2}\.\d{2})-?(.*)$""", RegexOption.IGNORE_CASE)

        /** Null when [s] is not in the generation format. */
        fun parse(s: String): MikhmonComment? =
            format.find(s.trim())?.groupValues?.let { g -> MikhmonComment(g[1].lowercase(), g[2], g[3], g[4].trim()) }

        /** The generation day at local midnight, or null for an impossible date. */
        fun parseSaleMillis(c: MikhmonComment): Long? = runCatching {
            val (mm, dd, yy) = c.date.split('.').map { it.toInt() }
            LocalDate(2000 + yy, mm, dd).atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        }.getOrNull()
    }
}
