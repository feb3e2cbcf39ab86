package com.obtelin.ticket.data.assist

/**
 * Un accès à distance ouvert via l'app.
 * [role] est `null` quand le groupe n'est pas reconnu.
 */
data class AssistGrant(
    val user: String,
    val role: AssistRole?,
    val closesAt: String,
    val note: String,
    val online: Int,
)
