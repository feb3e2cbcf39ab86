/*
 * Holds a decoded router-creation reply; every field has a default, so absent JSON keys become
 * false, empty text or null.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class CreateRouterResponse(
    val ok: Boolean = false,
    @JsonNames("gateway_host") val gatewayHost: String = "",
    val router: CloudRouter? = null,
    @JsonNames("provision_script") val provisionScript: String = ""
)
