package com.obtelin.ticket.data.assist

/** Accès temporaire fraîchement posé, avec son mot de passe. */
data class AssistPass(
    val user: String,
    val password: String,
    val role: AssistRole,
    val minutes: Int,
    val closesAt: String,
)
