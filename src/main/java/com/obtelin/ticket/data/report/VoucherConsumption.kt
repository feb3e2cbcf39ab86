/*
 * Holds one voucher's name, profile, byte count, uptime in seconds and optional first-use time.
 */
package com.obtelin.ticket.data.report

import kotlinx.datetime.LocalDateTime

data class VoucherConsumption(
    val name: String,
    val profile: String,
    val bytes: Long,
    val uptimeSeconds: Long,
    val firstUse: LocalDateTime?,
)
