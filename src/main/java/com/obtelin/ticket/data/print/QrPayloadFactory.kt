/*
 * Builds the strings placed in a ticket's QR code: either a pipe-separated credentials record or a
 * hotspot login URL that carries the username and password.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket

class QrPayloadFactory {
    fun forTicket(ticket: Ticket): String {
        return "OBTELIN|user=${ticket.username}|pass=${ticket.password}|plan=${ticket.planName}"
    }

    fun loginUrl(dns: String, ticket: Ticket): String {
        // The ticket's own hotspotDns takes priority; dns is used only when it is blank.
        val target = ticket.hotspotDns.ifBlank { dns }
        return "http://$target/login?username=${ticket.username}&password=${ticket.password}"
    }
}
