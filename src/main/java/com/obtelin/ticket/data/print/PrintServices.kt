/*
 * Formatting helpers shared by the ESC/POS printer and the text exporter.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket
import java.math.BigDecimal

internal fun ticketValidity(ticket: Ticket): String = ticket.planName

/**
 * Whole values lose the decimal part; other values are truncated to two places, not rounded:
 * 12.349 becomes 1234, which becomes "12.34".
 */
fun trimPrice(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString()
    else BigDecimal.valueOf(value).movePointRight(2).toLong().let { it / 100.0 }.toString()
