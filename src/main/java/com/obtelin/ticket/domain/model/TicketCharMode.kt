package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** Conjunto de caracteres del PIN/contraseña. */
@Serializable
enum class TicketCharMode { NUMBERS, LOWER, UPPER, MIXED }
