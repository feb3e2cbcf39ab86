/*
 * Passes the count of unused reserved tickets straight to routerRepository for release under the
 * given router config, with no logic of its own.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig

/**
 * Libère auprès du routeur les tickets réservés qui n'ont pas été utilisés.
 */
internal suspend fun TicketRepository.releaseTicketsStep(
    config: RouterConfig,
    count: Int,
) {
    routerRepository.releaseTickets(config, count)
}
