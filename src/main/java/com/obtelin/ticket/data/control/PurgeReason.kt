/*
 * Lists the reasons an entry can be purged, each with a French display label.
 */
package com.obtelin.ticket.data.control

enum class PurgeReason(val label: String) {
    EXPIRED("Expirés"),
    EXHAUSTED("Épuisés (temps ou données)"),
    STALE("Jamais utilisés (anciens)"),
    DISABLED("Désactivés")
}
