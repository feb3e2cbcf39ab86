/*
 * Lists the alert triggers the monitor can raise as a serializable enum, pairing each
 * connectivity, path or Internet change with its reverse.
 */
package com.obtelin.ticket.data.monitor

import kotlinx.serialization.Serializable

/**
 * Type d'alerte.
 */
@Serializable
enum class AlertKind {
    OFFLINE,        // tombé hors-ligne (local ET distant)
    ONLINE,         // revenu EN ligne
    PATH_LAN,       // bascule mode LOCAL (détecté à proximité)
    PATH_WAN,       // bascule mode DISTANT (hors LAN)
    INTERNET_DOWN,  // le routeur a perdu son accès Internet
    INTERNET_UP,    // l'accès Internet est revenu
}
