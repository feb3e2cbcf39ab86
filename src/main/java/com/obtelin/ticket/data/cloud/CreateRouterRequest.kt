/*
 * Serializable router-creation payload; only the name is required, and the other fields default to
 * empty strings.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CreateRouterRequest(
    val name: String,
    val address: String = "",
    val adminUsername: String = "",
    val adminPassword: String = "",
)
