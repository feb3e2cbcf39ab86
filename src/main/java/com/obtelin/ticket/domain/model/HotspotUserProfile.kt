package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** Profil d'utilisateur HotSpot du routeur ; `id` vide = profil à créer. */
@Serializable
data class HotspotUserProfile(
    val id: String = "",
    val name: String,
    val rateLimit: String = "",
    val sharedUsers: String = "1",
    val sessionTimeout: String = "",
    val limitBytesTotal: Long? = null,
    val onLogin: String = "",
) {
    /** Quota de données du profil : la même valeur que `limit-bytes-total`. */
    val dataLimitBytes: Long? get() = limitBytesTotal
}
