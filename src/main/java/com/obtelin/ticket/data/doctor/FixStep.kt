package com.obtelin.ticket.data.doctor

/** Une ligne du journal d'intervention. */
data class FixStep(
    val id: String,
    val title: String,
    val state: FixState = FixState.PENDING,
    val detail: String = "",
)
