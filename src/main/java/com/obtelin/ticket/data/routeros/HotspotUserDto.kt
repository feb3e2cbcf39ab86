/*
 * Deserializes a RouterOS hotspot user and gives one identifier, whichever field name carried it.
 */
package com.obtelin.ticket.data.routeros

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Usuario de hotspot de RouterOS; el id puede venir como "id" o como ".id". */
@Serializable
data class HotspotUserDto(
    val id: String? = null,
    @SerialName(".id") val dotId: String? = null,
    val name: String? = null,
) {
    /**
     * Uses id when both fields are present, and is null only when neither arrived.
     */
    val resolvedId: String? get() = id ?: dotId
}
