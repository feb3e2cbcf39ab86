/*
 * Holds one VPS transfer record for kotlinx.serialization; every field has a default, so JSON with
 * missing keys still decodes.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Timestamps stay unparsed strings and are null when absent; status defaults to pending.
 */
@Serializable
data class VpsTransfer(
    val id: Int = 0,
    val routerId: Int = 0,
    val routerName: String = "",
    val note: String = "",
    val fromName: String = "",
    val fromEmail: String = "",
    val toEmail: String = "",
    val status: String = "pending",
    val createdAt: String? = null,
    val expiresAt: String? = null,
)
