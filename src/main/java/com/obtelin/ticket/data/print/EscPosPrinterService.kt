/*
 * Turns a Ticket into an ESC/POS byte stream and sends it to the BluetoothPrinter at a given
 * device address. Each job is built as an ordered list of byte chunks, made of command constants
 * and text lines from line(), which are then joined into one array. Because of that order, every
 * style switch must come before the text it affects and must be reset afterwards. Every job starts
 * with INIT and ends with three line feeds and then CUT.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.BluetoothPrinter
import com.obtelin.ticket.platform.PrinterDevice

class EscPosPrinterService(private val bluetoothPrinter: BluetoothPrinter) {

    /**
     * Sent first in every job so each print starts from the printer's default settings.
     */
    private val INIT = byteArrayOf(0x1B, 0x40)
    private val CUT = byteArrayOf(0x1D, 0x56, 0x00)

    // Alignment
    private val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)
    private val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)

    // Style
    private val boldOn = byteArrayOf(0x1B, 0x45, 0x01)
    private val boldOff = byteArrayOf(0x1B, 0x45, 0x00)

    // Taille — GS ! n
    // 0x11 = largeur×2 + hauteur×2
    private val sizeDouble = byteArrayOf(0x1D, 0x21, 0x11)
    private val sizeNormal = byteArrayOf(0x1D, 0x21, 0x00)

    /**
     * Supplies the paired devices from which a deviceAddress for printTicket or printTest is
     * chosen.
     */
    suspend fun pairedPrinters(): List<PrinterDevice> = bluetoothPrinter.listPairedDevices()

    /**
     * Imprime un ticket ESC/POS.
     */
    suspend fun printTicket(deviceAddress: String, ticket: Ticket, businessName: String = "Nimbus Ticket"): Boolean {
        val bytes = buildTicketBytes(ticket, businessName)
        // The whole byte stream is built before the transport is called, and the Boolean from
        // printEscPos is returned unchanged.
        return bluetoothPrinter.printEscPos(deviceAddress, bytes)
    }

    /**
     * Impression de test simple pour vérifier la connexion.
     */
    suspend fun printTest(deviceAddress: String, businessName: String = "Nimbus Ticket"): Boolean {
        val buf = mutableListOf<ByteArray>()
        buf += INIT
        buf += alignCenter
        // Titre agency/entreprise grand
        buf += boldOn
        buf += sizeDouble
        buf += line(businessName)
        buf += sizeNormal
        buf += boldOff
        buf += line("TEST D'IMPRESSION")
        buf += line("================================")
        buf += alignLeft
        buf += line("Imprimante OK")
        buf += line("Encodage : ABC 123 - / .")
        buf += alignCenter
        buf += line("================================")
        buf += line("Nimbus")
        buf += byteArrayOf(0x0A, 0x0A, 0x0A)
        buf += CUT
        // reduce cannot hit an empty list here because buf always holds INIT; each + allocates a
        // new, longer array.
        return bluetoothPrinter.printEscPos(deviceAddress, buf.reduce { acc, b -> acc + b })
    }

    fun buildTicketBytes(ticket: Ticket, businessName: String): ByteArray {
        val buf = mutableListOf<ByteArray>()
        buf += INIT

        // ── En-tête : nom de l'agence / entreprise ───────────────
        buf += alignCenter
        buf += boldOn
        // Si le nom est court (≤16 chars), double hauteur+largeur, sinon taille normale
        buf += if (businessName.length <= 16) sizeDouble else sizeNormal
        buf += line(businessName)
        // Size and bold are reset right after the title so the plan lines below print in plain
        // text.
        buf += sizeNormal
        buf += boldOff
        buf += line("TICKET WIFI")
        buf += line("================================")

        // ── Infos forfait ────────────────────────────────────────
        buf += alignLeft
        buf += line("Forfait : ${ticket.planName}")
        // ticketValidity returns the plan name, so this line shows the same text as Forfait.
        buf += line("Validite: ${ticketValidity(ticket)}")
        // trimPrice drops a zero fraction, so 500.0 prints as 500.
        buf += line("Prix    : ${trimPrice(ticket.price)}")
        buf += line("--------------------------------")

        // ── Identifiants : texte large net ───────────────────────
        buf += alignCenter
        buf += line("Identifiant")
        buf += boldOn
        // The same 16-character rule as the header applies, so long usernames stay on one line at
        // normal size.
        buf += if (ticket.username.length <= 16) sizeDouble else sizeNormal
        buf += line(ticket.username)
        buf += sizeNormal
        buf += boldOff
        // The password block is skipped when it is blank or equal to the username, so a single
        // code is shown only once.
        if (ticket.password.isNotBlank() && ticket.password != ticket.username) {
            buf += line("Mot de passe")
            buf += boldOn
            buf += if (ticket.password.length <= 16) sizeDouble else sizeNormal
            buf += line(ticket.password)
            buf += sizeNormal
            buf += boldOff
        }
        buf += line("================================")
        buf += line("Merci - Propulse par Nimbus")
        buf += byteArrayOf(0x0A, 0x0A, 0x0A)
        buf += CUT

        return buf.reduce { acc, b -> acc + b }
    }

    /**
     * Encodes as UTF-8 and appends LF, which ends the line so the printer outputs it.
     */
    private fun line(text: String): ByteArray = (text + "\n").encodeToByteArray()
}
