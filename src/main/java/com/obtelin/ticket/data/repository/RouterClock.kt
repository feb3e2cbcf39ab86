/*
 * Holds a router's date, time and timezone strings, and derives display text and an unset check.
 */
package com.obtelin.ticket.data.repository

data class RouterClock(
    val date: String,
    val time: String,
    val timezone: String
) {
    /**
     * A blank date shows as "?", and a blank timezone is left off, e.g. "? 12:00".
     */
    val display: String get() = "${date.ifBlank { "?" }} $time${if (timezone.isNotBlank()) "  ($timezone)" else ""}"
    /**
     * True when the date is blank or contains "1970" anywhere, e.g. "1970-01-01".
     */
    val looksUnset: Boolean get() = date.isBlank() || date.contains("1970")
}
