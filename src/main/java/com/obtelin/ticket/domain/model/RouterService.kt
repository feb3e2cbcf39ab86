package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** A service entry on the router. */
@Serializable
data class RouterService(
    val id: String,
    val name: String,
    val port: String = "",
    val disabled: Boolean = false,
)
