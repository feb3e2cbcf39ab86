/*
 * Serializable request body holding a backup payload string, its device identifier and a version
 * number.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BackupPushRequest(
    val payload: String,
    val deviceId: String,
    val version: Int,
)
