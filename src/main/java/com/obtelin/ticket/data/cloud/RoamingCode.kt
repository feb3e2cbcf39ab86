/*
 * One roaming voucher code created by the cloud, with its password.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingCode(
    val id: Int = 0,
    val code: String = "",
    val password: String = "",
)
