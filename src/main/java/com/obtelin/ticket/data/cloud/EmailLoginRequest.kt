/*
 * Serializable data holder for the email, password and device of a login request.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class EmailLoginRequest(
    val email: String,
    val password: String,
    val device: String,
)
