/*
 * Holds one support contact; defaults let payloads with missing fields still decode.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class SupportContact(val name: String = "Support", val whatsapp: String = "", val role: String = "")
