/*
 * Carries one ticket row as plain immutable values; the two timestamp fields are Long counts, and
 * operatorId alone may be null.
 */
package com.obtelin.ticket.db

data class SelectExpiredActiveTickets (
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
