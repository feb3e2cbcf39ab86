/*
 * Serializable data holder carrying only the email for a forgotten-password request.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ForgotRequest(val email: String)
