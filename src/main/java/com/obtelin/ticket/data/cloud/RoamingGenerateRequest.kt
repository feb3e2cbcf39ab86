/*
 * Serializable request carrying count, prefix, length and a RoamingProfile; samePassword is true
 * unless set.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingGenerateRequest(
    val count: Int,
    val prefix: String,
    val length: Int,
    val samePassword: Boolean = true,
    val profile: RoamingProfile,
)
