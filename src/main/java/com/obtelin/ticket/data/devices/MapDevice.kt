package com.obtelin.ticket.data.devices

/**
 * Un appareil affiché sur la carte.
 */
data class MapDevice(
    val mac: String,
    val ip: String,
    val name: String,
    val vendor: String,
    val online: Boolean,
    val equipment: Boolean,
    /** Port où il se branche. */
    val port: String,
    val wifi: Boolean,
) {
    /** Ce qu'on affiche : le nom, sinon une étiquette de secours. */
    val label: String get() = if (name.isBlank()) DeviceNaming.fallback(mac, vendor) else name
}
