/*
 * Bundles a bulk action's counts and derives the failure count from requested and done.
 */
package com.obtelin.ticket.data.repository

/**
 * Outcome of a bulk operation. Besides the `done/requested` count it reports side effects:
 * how many rows were archived, how many had revenue recorded and how many sessions were
 * disconnected.
 */
data class BulkOutcome(
    val action: BulkAction,
    val requested: Int,
    val done: Int,
    val archived: Int = 0,
    val revenueRecorded: Int = 0,
    val disconnected: Int = 0,
) {
    /**
     * Clamped at zero, so done 5 of requested 3 reports 0 failed, not -2.
     */
    val failed: Int get() = (requested - done).coerceAtLeast(0)
}
