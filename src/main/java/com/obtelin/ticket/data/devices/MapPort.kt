package com.obtelin.ticket.data.devices

/** One physical port and everything patched into it. */
data class MapPort(
    val name: String,
    val type: String,
    val running: Boolean,
    val rx: Long,
    val tx: Long,
    val comment: String,
    val devices: List<MapDevice>,
) {
    /** More than one device behind a non-wireless port ⇒ something hangs
     *  off it. WiFi ports never get this flag: their sub-entries are clients. */
    val switch: Boolean
        get() = devices.size > 1 && type != "wlan" && type != "wifi"
}
