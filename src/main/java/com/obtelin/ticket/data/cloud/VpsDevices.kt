/*
 * Serializable device list plus quota; missing fields decode to an empty list and default quota.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDevices(
    val devices: List<VpsDevice> = emptyList(),
    val quota: VpsDeviceQuota = VpsDeviceQuota(),
)
