/*
 * Serializable router-creation request: name and rosVersion are required, while externalKey may be
 * omitted and then stays null.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsCreateRouterRequest(
    val name: String,
    val rosVersion: String,
    val externalKey: String? = null,
)
