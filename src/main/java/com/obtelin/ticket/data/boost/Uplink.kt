/*
 * Carries one internet link detected on the router as plain values; only label and canFailover
 * derive anything, and both do so by branching on kind.
 */
package com.obtelin.ticket.data.boost

/**
 * Un lien Internet détecté sur le routeur (voie primaire, ou secours). [status] : texte
 * de statut remonté par le routeur.
 */
data class Uplink(
    val kind: String,      // "dhcp" | "pppoe" | autre (route fixe)
    val client: String,
    val port: String,
    val gateway: String,
    val status: String,
    val running: Boolean,
    val ether: Boolean,
    val poe: Boolean,
    val distance: Int,
    val active: Boolean,
    val linkDowns: Long = 0,
    /** Débit négocié du lien Internet actuel, vide si inconnu. */
    val rate: String = "",
    /** true = duplex intégral, false = semi-duplex, null = inconnu. */
    val fullDuplex: Boolean? = null,
) {
    /**
     * Any unmatched kind, even "DHCP" in capitals, is labelled a fixed route via gateway.
     */
    val label: String
        get() = when (kind) {
            "dhcp" -> "DHCP sur $client"
            "pppoe" -> "PPPoE $client (port $port)"
            else -> "Route fixe via $gateway"
        }
    /**
     * Matches the same two exact kinds as label, so fixed routes never fail over.
     */
    val canFailover: Boolean get() = kind == "dhcp" || kind == "pppoe"
}
