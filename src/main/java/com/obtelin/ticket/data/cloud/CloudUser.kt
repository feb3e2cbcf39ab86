/*
 * Serializable user record; only id and email are required, and absent fields decode to their
 * defaults.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudUser(
    val id: String,
    val email: String,
    val role: String = "user",
    val displayName: String = "",
    val permissions: List<String> = emptyList(),
)
