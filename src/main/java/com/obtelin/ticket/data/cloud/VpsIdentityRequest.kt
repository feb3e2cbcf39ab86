/*
 * Serializable request body whose single field, externalKey, is sent as a string.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsIdentityRequest(
    val externalKey: String
)
