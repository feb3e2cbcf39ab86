/*
 * Serializable payload carrying a device's name, IP address, port and scheme.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDeviceRequest(
    val name: String,
    val ip: String,
    val port: Int,
    val scheme: String,
)
