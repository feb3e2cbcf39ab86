/*
 * Serializable client record; every field has a default, so absent keys decode to zero or empty
 * strings.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsClient(
    val id: Int = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "",
)
