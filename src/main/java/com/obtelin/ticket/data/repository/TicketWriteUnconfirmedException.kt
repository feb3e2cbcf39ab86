/*
 * Marks a ticket creation as unconfirmed for a username, keeping the cause and appending its
 * message, or nothing if it has none.
 */
package com.obtelin.ticket.data.repository

class TicketWriteUnconfirmedException(
    username: String,
    cause: Throwable,
) : IllegalStateException(
    "Création non confirmée pour $username. Vérifiez la liste du routeur avant de relancer. ${cause.message.orEmpty()}",
    cause,
)
