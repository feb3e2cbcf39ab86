/*
 * Serializable request whose action defaults to delete; name and id stay empty unless set.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class DeleteRouterRequest(
    val action: String = "delete",
    val name: String = "",
    val id: String = ""
)
