/*
 * Serializable error payload with one error message, which may be left out of the input.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsApiError(val error: String = "")
