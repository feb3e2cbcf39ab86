package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** Reachability of one protocol on a host and port. */
@Serializable
data class ProtocolStatus(
    val protocol: RouterProtocol,
    val host: String,
    val port: Int,
    val reachable: Boolean,
)
