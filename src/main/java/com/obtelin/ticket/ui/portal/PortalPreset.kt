package com.obtelin.ticket.ui.portal

/** Préréglage de portail prêt à l'emploi. */
data class PortalPreset(
    val id: String,
    val name: String,
    val category: String,
    val emoji: String,
    val primary: String,    // couleur hex principale
    val secondary: String,  // couleur hex secondaire
    val accent: String,     // couleur hex d'accent
    val tagline: String,
    val welcome: String,
)
