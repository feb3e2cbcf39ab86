/*
 * Serializable bridge token payload; missing fields decode as empty strings or zero seconds.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsBridgeTokenResponse(
    val bridgeToken: String = "",
    val expiresInSeconds: Int = 0,
    val apiUrl: String = "",
    val edgeUrl: String = "",
)
