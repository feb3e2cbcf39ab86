/*
 * Serializable record of one network interface; only the name is required.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class NetInterface(
    val name: String,
    val type: String = "",
    val running: Boolean = false,
    val disabled: Boolean = false,
)
