/*
 * Serializable push result whose fields all have defaults, so replies that leave out ok, version
 * or updatedAtEpochMs still decode.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BackupPushResponse(
    val ok: Boolean = false,
    val version: Int = 0,
    val updatedAtEpochMs: Long? = null,
)
