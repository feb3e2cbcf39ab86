package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Inicia sesión en la app usando el bridgeToken. */
@Serializable
data class BridgeLoginRequest(val bridgeToken: String)
