package com.obtelin.ticket.data.expiry

import kotlinx.datetime.LocalDateTime

/** Health of one user. */
data class VoucherCheck(
    val id: String,
    val name: String,
    val profile: String,
    val comment: String,
    val disabled: Boolean,
    val uptimeSeconds: Long,
    val bytes: Long,
    val health: VoucherHealth,
    /** Expiry date when known; null otherwise. */
    val expiresAt: kotlinx.datetime.LocalDateTime? = null,
    /** Batch id of the user; null = ungrouped. */
    val batch: String? = null,
    /** Generation/expiry date of the batch. */
    val generatedOn: String? = null,
)
