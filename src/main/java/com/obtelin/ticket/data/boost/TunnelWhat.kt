/*
 * Tunnel routing choice, either selected sites or all traffic, each with a French display label.
 */
package com.obtelin.ticket.data.boost

/** Ce qui passe par le tunnel : les sites choisis ou tout le trafic. */
enum class TunnelWhat(val label: String) {
    SITES("Seulement les sites choisis"),
    ALL("Tout le trafic"),
}
