/*
 * Serializable request body carrying router ids, a target email, and a note that defaults to
 * empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsTransferRequest(
    val routerIds: List<Int>,
    val email: String,
    val note: String = ""
)
