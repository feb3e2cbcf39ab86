package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Anfrage zum Teilen eines VPS mit einer E-Mail-Adresse und Rolle. */
@Serializable
data class VpsShareRequest(
    val email: String,
    val role: String,
    val expiresInDays: Int? = null,
)
