package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.Ticket

/** Lot interrompu : [created] contient les tickets déjà enregistrés. */
class TicketBatchException(
    val created: List<Ticket>,
    requested: Int,
    cause: Throwable,
) : Exception(
    "Lot interrompu : ${created.size}/$requested tickets enregistrés. Consultez la liste avant de relancer. ${cause.message ?: ""}",
    cause,
)
