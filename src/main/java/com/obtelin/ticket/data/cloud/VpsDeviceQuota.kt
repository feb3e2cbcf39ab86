/*
 * Serializable used and max counts; absent fields decode as zero.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDeviceQuota(
    val used: Int = 0,
    val max: Int = 0,
)
