/*
 * Describes a MikroTik router found on the network and derives from its flags how to connect to it
 * and how to label it in a list.
 */
package com.obtelin.ticket.data.routeros

/**
 * Router MikroTik descubierto por MNDP y/o por sondeo de los servicios conocidos.
 * Los datos de identidad (nombre, modelo, versión, MAC) sirven para que el
 * usuario reconozca su equipo.
 */
data class DiscoveredRouter(
    val host: String,
    val hasApi: Boolean = false,      // puerto 8728 (API texto)
    val hasApiTls: Boolean = false,   // puerto 8729 (API sobre TLS)
    val hasWinbox: Boolean = false,   // servicio Winbox
    val identity: String = "",        // nombre configurado del router
    val board: String = "",           // modelo de hardware (board-name)
    val version: String = "",         // versión de RouterOS
    val mac: String = "",             // MAC del router
    val viaMndp: Boolean = false,     // detectado por broadcast MNDP (vs sondeo de puertos)
) {
    /** Puerto de la API preferido para conectar. */
    val suggestedPort: Int
        get() = when {
            // When both API services are open, the plain port wins; when neither is open, 8728 is
            // still returned.
            hasApi -> 8728
            hasApiTls -> 8729
            else -> 8728
        }

    /**
     * True only when TLS is the sole API found, which is exactly the case where suggestedPort
     * returns 8729.
     */
    val useTls: Boolean get() = hasApiTls && !hasApi

    /** Etiqueta legible para la lista (identidad si existe, si no la IP). */
    val displayName: String get() = identity.ifBlank { host }

    /**
     * Empty whenever board is blank, because there is no fallback here.
     */
    val brand: String get() = board // ej. "hAP ac²" — muestra el modelo real.
}
