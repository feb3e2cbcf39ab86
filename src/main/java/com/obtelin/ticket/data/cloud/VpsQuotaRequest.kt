/*
 * Serializable payload of a count plus an optional routerId, null by default.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsQuotaRequest(
    val count: Int,
    val routerId: Int? = null
)
