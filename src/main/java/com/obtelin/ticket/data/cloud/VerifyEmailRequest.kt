/*
 * Serializable request body holding an email, a verification code and a device string.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(val email: String, val code: String, val device: String)
