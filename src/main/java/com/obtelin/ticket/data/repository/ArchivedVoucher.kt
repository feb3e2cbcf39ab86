package com.obtelin.ticket.data.repository

/** A voucher kept in the local archive together with its original row and the reason it was archived. */
data class ArchivedVoucher(
    val id: String,
    val username: String,
    val profile: String,
    val comment: String,
    val reason: String,
    val archivedAtEpochMs: Long,
    val row: Map<String, String>,
)
