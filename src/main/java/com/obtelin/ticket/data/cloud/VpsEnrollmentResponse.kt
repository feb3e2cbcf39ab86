/*
 * Decoded enrollment reply; missing fields default to an empty command and zero minutes.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsEnrollmentResponse(
    val enrollCommand: String = "",
    val expiresInMinutes: Int = 0
)
