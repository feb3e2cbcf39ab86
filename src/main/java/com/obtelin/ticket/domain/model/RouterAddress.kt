/*
 * Serializable record of one router address; only address is required, and the other fields
 * default to empty or false.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RouterAddress(
    val address: String,
    val network: String = "",
    val iface: String = "",
    val disabled: Boolean = false,
    val dynamic: Boolean = false,
    val comment: String = "",
)
