/*
 * Serializable record of a router's identity and version, with optional board name, serial number
 * and system id.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RouterIdentity(
    val identity: String,
    val version: String,
    val boardName: String? = null,
    val serialNumber: String = "",
    val systemId: String = ""
)
