package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Una cuenta en la nube guardada. */
@Serializable
data class SavedCloudAccount(
    val userId: String,
    val email: String,
    val displayName: String,
    val token: String,
)
