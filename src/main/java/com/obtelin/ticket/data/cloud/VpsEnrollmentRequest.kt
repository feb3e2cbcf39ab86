/*
 * Serializable request body holding only the rosVersion string, for requesting VPS enrollment.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsEnrollmentRequest(
    val rosVersion: String
)
