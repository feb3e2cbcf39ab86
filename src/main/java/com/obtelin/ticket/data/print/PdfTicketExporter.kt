/*
 * Renders tickets as a plain-text voucher sheet with a framed header and one box per ticket, then
 * hands it to ShareHelper. shareTickets always uses the default business name. exportPdfContent
 * returns this same text rather than binary PDF data.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.ShareHelper

class PdfTicketExporter(private val shareHelper: ShareHelper) {

    /**
     * Génère un texte brut représentant les tickets.
     */
    fun buildTicketText(tickets: List<Ticket>, businessName: String = "Nimbus Ticket"): String = buildString {
        append("╔" + "═".repeat(34) + "╗").append('\n')
        // Only the left border is drawn on the header lines, so names of any length are neither
        // padded nor cut.
        append("║ $businessName").append('\n')
        append("║ Vouchers WiFi").append('\n')
        append("╚" + "═".repeat(34) + "╝").append('\n')
        append('\n')
        // An empty list still produces the header and the footer.
        tickets.forEach { ticket ->
            append("┌" + "─".repeat(34) + "┐").append('\n')
            append("  Forfait  : ${ticket.planName}").append('\n')
            append("  Identifiant : ${ticket.username}").append('\n')
            // Same rule as the printed ticket: the password is shown only when it is non-blank and
            // differs from the username.
            if (ticket.password.isNotBlank() && ticket.password != ticket.username) {
                append("  Mot de passe: ${ticket.password}").append('\n')
            }
            append("  Prix     : ${trimPrice(ticket.price)}").append('\n')
            append("  Validite : ${ticketValidity(ticket)}").append('\n')
            append("└" + "─".repeat(34) + "┘").append('\n')
            append('\n')
        }
        append("Propulse par Nimbus").append('\n')
    }

    fun shareTickets(tickets: List<Ticket>) {
        shareHelper.shareText(buildTicketText(tickets), "Nimbus Tickets")
    }

    fun exportPdfContent(tickets: List<Ticket>): String = buildTicketText(tickets)
}
