/*
 * Deserializes a hotspot profile record whose identifier arrives as either id or .id, and
 * resolvedId prefers id.
 */
package com.obtelin.ticket.data.routeros

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HotspotProfileDto(
    val id: String? = null,
    @SerialName(".id") val dotId: String? = null,
    val name: String? = null
) {
    val resolvedId: String?
        get() = id ?: dotId
}
