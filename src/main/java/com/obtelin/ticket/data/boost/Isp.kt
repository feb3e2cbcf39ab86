/*
 * Kinds of uplink detected, each with a fixed label; UNKNOWN covers undetermined connections.
 */
package com.obtelin.ticket.data.boost

enum class Isp(val label: String) {
    STARLINK("Starlink (probable)"),
    CGNAT("Adresse partagée du fournisseur (CGNAT)"),
    PRIVATE("Derrière un modem / box"),
    PUBLIC("Adresse publique"),
    UNKNOWN("Inconnue"),
}
