package com.obtelin.ticket.domain.model

/**
 * Fiche d'un modèle de routeur connu, déduite du board-name brut.
 */
data class RouterModelInfo(
    val commercialName: String,
    val family: RouterFamily,
    val hint: String = "",
)
