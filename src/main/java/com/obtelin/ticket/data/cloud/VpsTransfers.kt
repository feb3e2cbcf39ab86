/*
 * Serializable holder of incoming and outgoing transfer lists; either list absent when decoding
 * becomes empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsTransfers(
    val incoming: List<VpsTransfer> = emptyList(),
    val outgoing: List<VpsTransfer> = emptyList()
)
