/*
 * Serializable offer grouping VPS transfers; absent fields decode to an empty list, false and 7
 * days.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsTransferOffer(
    val transfers: List<VpsTransfer> = emptyList(),
    val recipientKnown: Boolean = false,
    val expiresInDays: Int = 7,
)
