package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Réponse contenant la liste des redirections d'un VPS. */
@Serializable
data class VpsRedirectionsResponse(
    val vpsHost: String = "",
    val redirections: List<VpsRedirection> = emptyList()
)
