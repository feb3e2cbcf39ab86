/*
 * Serializable record of one failed VPS transfer, holding its id and error text.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsTransferFailure(
    val id: Int = 0,
    val error: String = "",
)
