/*
 * Serializable token-and-client payload; defaults make both fields optional when decoding.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsAuthResponse(
    val token: String = "",
    val client: VpsClient = VpsClient(),
)
