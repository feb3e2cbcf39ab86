/*
 * Bundles a device with its quota; missing fields decode to default instances.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDeviceCreated(
    val device: VpsDevice = VpsDevice(),
    val quota: VpsDeviceQuota = VpsDeviceQuota(),
)
