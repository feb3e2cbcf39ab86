/*
 * Serializable result holding the created RoamingCode list, which decodes as empty when absent.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingGenerated(val created: List<RoamingCode> = emptyList())
