package com.obtelin.ticket.data.devices

/**
 * Physical topology as the router sees it: one entry per port with the
 * hosts learned behind it.
 */
data class NetworkMap(
    val identity: String,
    val board: String,
    val wan: List<String>,
    val ports: List<MapPort>,
) {
    /** Flat device list across all ports. */
    val devices: List<MapDevice> get() = ports.flatMap { it.devices }
}
