/*
 * Models a decoded reply listing cloud routers with their count and gateway host; missing keys
 * fall back to defaults.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The gateway host is read from either "gatewayHost" or "gateway_host".
 */
@Serializable
data class RoutersResponse(
    val ok: Boolean = false,
    @JsonNames("gateway_host") val gatewayHost: String = "",
    val routers: List<CloudRouter> = emptyList(),
    val count: Int = 0,
)
