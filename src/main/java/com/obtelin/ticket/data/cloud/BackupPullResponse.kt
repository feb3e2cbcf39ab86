/*
 * Models a backup pull reply; missing keys decode as null or version 0.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BackupPullResponse(
    val payload: String? = null,
    val version: Int = 0,
    val updatedAtEpochMs: Long? = null,
)
