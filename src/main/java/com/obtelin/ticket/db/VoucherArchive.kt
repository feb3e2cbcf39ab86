/*
 * Mirrors one row of the VoucherArchive table; restoredAt is nullable, matching its column.
 */
package com.obtelin.ticket.db

data class VoucherArchive(
    val id: String,
    val routerId: String,
    val username: String,
    val rowJson: String,
    val reason: String,
    val archivedAt: Long,
    val restoredAt: Long?,
)
