/*
 * Holds a serializable hotspot ticket (credentials, plan, price, router) and reads its free-text
 * comment to decide whether it is unused and which user text it carries; userComment falls back on
 * isUnused for comments without a "vc-"/"up-" prefix.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Ticket(
    val id: String,
    val planId: String,
    val planName: String,
    val username: String,
    val password: String,
    val credentialType: TicketCredentialType,
    val status: TicketStatus = TicketStatus.ACTIVE,
    val createdAtEpochMs: Long,
    val expiresAtEpochMs: Long? = null,
    val price: Double = 0.0,
    val routerId: String,
    val operatorId: String? = null,
    val comment: String = "",
    val sellingPrice: Double = 0.0,
    val hotspotDns: String = ""
) {
    /**
     * Un ticket se considera no usado si su comentario está vacío
     * o comienza con "vc" o "up".
     */
    fun isUnused(): Boolean {
        val normalizedComment = comment.trim()
        if (normalizedComment.isEmpty()) return true
        val lowerComment = normalizedComment.lowercase()
        // The prefix check ignores case and needs no hyphen, so "VCx" or "update" also count as
        // unused.
        return lowerComment.startsWith("vc") || lowerComment.startsWith("up")
    }

    /**
     * Extrae el comentario del usuario: en comentarios "vc-" o "up-" omite las tres
     * primeras partes separadas por "-" (ej. "vc-6-5-Familia" retorna "Familia").
     */
    fun userComment(): String {
        val normalized = comment.trim()
        val lower = normalized.lowercase()
        if (lower.startsWith("vc-") || lower.startsWith("up-")) {
            // Splits the trimmed original-case text, so the returned user text keeps its case.
            val parts = normalized.split("-")
            if (parts.size >= 4) {
                // Rejoins the remaining parts, so "vc-6-5-Familia-Casa" returns "Familia-Casa".
                return parts.drop(3).joinToString("-").trim()
            }
            // "vc-6-5" has only three parts, so it returns "".
            return ""
        }
        // Reached for an empty comment, which returns "", or a prefix without a hyphen such as
        // "upx", which returns "upx"; any other comment returns "".
        return if (isUnused()) normalized else ""
    }
}
