package com.obtelin.ticket.data.conso

import kotlinx.datetime.LocalDate

/** Conso par jour et par compteur, plus le dernier échantillon. */
data class ConsoHistory(
    val days: Map<LocalDate, Map<String, Long>> = emptyMap(),
    val last: ConsoSample? = null,
)
