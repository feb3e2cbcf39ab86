/*
 * Records one logged WAN event; day is recomputed from at on every read.
 */
package com.obtelin.ticket.data.boost

data class WanEvent(
    val at: String,
    val seconds: Long,
    val cause: WanCause,
    val action: String,
) {
    val day: Int? get() = WanGuard.epochDay(at)
}
