package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Sauvegarde de ce qui rend l'app opérationnelle :
 *  - configurations des routeurs
 *  - paramètres par routeur + paramètres globaux
 *  - tarifs et tickets
 */
@Serializable
data class CloudBackup(
    val version: Int = 3,
    val createdAtEpochMs: Long = 0L,
    val routers: List<RouterConfig> = emptyList(),
    val routerSettings: Map<String, Map<String, String>> = emptyMap(),
    val globalSettings: Map<String, String> = emptyMap(),
    val plans: List<InternetPlan> = emptyList(),
    val tickets: List<Ticket> = emptyList(),
)
