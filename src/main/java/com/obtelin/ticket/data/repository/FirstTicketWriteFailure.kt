/*
 * Builds router fields for each ticket in a window, writes them as one batch, then walks the
 * results in window order and confirms any ticket that lacks an explicit Ok. Each confirmed ticket
 * is persisted in its own transaction and appended to created. This way a partly acknowledged
 * batch still records every ticket that reached the router. Only the first unconfirmed ticket
 * produces an error, and later unconfirmed tickets are neither stored nor reported.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.BatchWriteResult
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.data.routeros.hotspotTicketFields
import com.obtelin.ticket.domain.model.Ticket

import kotlinx.coroutines.TimeoutCancellationException

/**
 * Écrit une tranche en une salve d'écritures ([SmartMikrotikClient.addRowsBatch]), puis confirme
 * un par un les tickets sans acquittement. Les tickets confirmés sont persistés et ajoutés à
 * [created] ; renvoie la première erreur rencontrée, ou `null`.
 */
internal suspend fun TicketRepository.firstTicketWriteFailure(
    window: List<Ticket>,
    profile: String,
    routerComment: String,
    limitUptime: String,
    dataLimit: Long?,
    hotspotServer: String,
    generationClient: SmartMikrotikClient,
    created: MutableList<Ticket>,
): Throwable? {
    // The rows keep the same order as window, so outcome index i always refers to ticket i.
    val rows = window.map { ticket ->
        hotspotTicketFields(ticket, profile, routerComment, limitUptime, dataLimit, hotspotServer)
    }
    val outcomes = try {
        addHotspotUserRows(generationClient, rows)
    } catch (_: TimeoutCancellationException) {
        // Délai dépassé : les acquittements sont inconnus, chaque ticket est confirmé plus bas.
        List(window.size) { BatchWriteResult.Unknown }
    }

    var firstError: Throwable? = null
    // If the result list is shorter than the window, the remaining tickets count as Unknown. For
    // example, 3 outcomes for 5 tickets sends tickets 4 and 5 to targeted confirmation.
    window.forEachIndexed { index, ticket ->
        val outcome = outcomes.getOrNull(index) ?: BatchWriteResult.Unknown
        // Ack explicite ⇒ créé, sûr sans aller-retour. Tout le reste ⇒ confirmation ciblée.
        val confirmed = outcome is BatchWriteResult.Ok || confirmHotspotTicket(
            generationClient, ticket, profile, routerComment, limitUptime, dataLimit, hotspotServer,
        )
        if (confirmed) {
            // Ticket confirmé : on le persiste tout de suite et on l'ajoute aux tickets créés.
            db.transaction { persist(ticket) }
            created.add(ticket)
        } else if (firstError == null) {
            // A Failed outcome keeps the router's message, while any other unconfirmed outcome
            // gets a generic lost-response cause.
            val cause = (outcome as? BatchWriteResult.Failed)
                ?.let { IllegalStateException(it.message) }
                ?: IllegalStateException("Réponse du routeur perdue")
            firstError = TicketWriteUnconfirmedException(ticket.username, cause)
        }
    }
    // A null result means every ticket in the window was confirmed, persisted and added to
    // created.
    return firstError
}
