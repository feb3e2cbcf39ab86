/*
 * Carries the same fields in the same order as SelectExpiredActiveTickets, so values map across
 * field by field; only operatorId may be null.
 */
package com.obtelin.ticket.db

data class SelectExpiredActiveTicketsByRouter (
    val id: String,
    val planId: String,
    val planName: String,
    val username: String,
    val password: String,
    val credentialType: String,
    val status: String,
    val createdAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val price: Double,
    val routerId: String,
    val operatorId: String?,
    val comment: String,
    val sellingPrice: Double,
    val hotspotDns: String,
)
