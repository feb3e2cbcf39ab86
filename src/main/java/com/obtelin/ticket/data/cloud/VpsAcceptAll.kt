/*
 * Serializable result listing accepted transfers and failures; either list may be absent and
 * decodes as empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsAcceptAll(
    val accepted: List<VpsTransfer> = emptyList(),
    val failed: List<VpsTransferFailure> = emptyList(),
)
