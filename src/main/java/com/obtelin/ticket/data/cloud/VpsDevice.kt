/*
 * Holds one cloud device's addressing data, decoded with kotlinx.serialization, where any field
 * absent from the input takes its default.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Only httpUrl and httpsUrl may be null, and port defaults to 80 with scheme "http".
 */
@Serializable
data class VpsDevice(
    val id: Int = 0,
    val name: String = "",
    val ip: String = "",
    val port: Int = 80,
    val scheme: String = "http",
    val publicPort: Int = 0,
    val url: String = "",
    val host: String = "",
    val httpUrl: String? = null,
    val httpsUrl: String? = null,
)
