/*
 * Serializable redirection entry whose defaults fill absent fields with a blank service, zero
 * ports, tcp and active.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsRedirection(
    val service: String = "",
    val publicPort: Int = 0,
    val internalPort: Int = 0,
    val proto: String = "tcp",
    val active: Boolean = true
)
