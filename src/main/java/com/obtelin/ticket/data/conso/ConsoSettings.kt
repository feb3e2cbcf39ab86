package com.obtelin.ticket.data.conso

/** Réglages de conso. */
data class ConsoSettings(
    val quotaGb: Double? = null,
    val cycleDay: Int = 1, // jour du mois de début de cycle
)
