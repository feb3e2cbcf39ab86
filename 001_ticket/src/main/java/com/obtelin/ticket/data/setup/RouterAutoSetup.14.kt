/*
 * Defines the settings for a router setup run: a constructor-held Ssh2Client and an immutable
 * Options value whose every field has a default, so callers set only what differs, by named
 * arguments or copy. Two enums choose the WAN and Wi-Fi security modes.
 */
package com.obtelin.ticket.data.setup

/**
 * The client is private and fixed at construction.
 */
class RouterAutoSetup(private val client: Ssh2Client) {

    // Router setup settings with their default values.
    data class Options(
        val identity: String = "",
        val timezone: String = "Africa/Lubumbashi",
        val ssid: String = "",
        val wifiPassword: String = "",
        val wifiSecurity: WifiSecurity = WifiSecurity.KEEP,
        val hotspotName: String = "hotspot1",
        val dnsName: String = "wifi.zone",
        val gateway: String = "10.5.50.1",
        val configureWifi: Boolean = true,

        val wan: String? = null,
        val wanMode: WanMode = WanMode.KEEP,
        val wanAddress: String = "",
        val wanGateway: String = "",
        val pppoeUser: String = "",
        val pppoePassword: String = "",
        val dnsServers: String = "1.1.1.1,8.8.8.8",

        val bridgeName: String = "bridge-jpc",
        val bridgePorts: Set<String>? = null,
        val poolStart: String = "",
        val poolEnd: String = "",

        val hotspot: Boolean = true,
        val loginBy: String = "http-chap,http-pap,cookie",

        val hardenServices: Boolean = true,
        val optimize: Boolean = true,
        val protectDns: Boolean = true,
        val backup: Boolean = true,
    )

    /**
     * KEEP is the default wanMode in Options.
     */
    enum class WanMode { KEEP, DHCP, STATIC, PPPOE }

    /**
     * KEEP, not OPEN, is the default wifiSecurity in Options.
     */
    enum class WifiSecurity { OPEN, KEEP, WPA }

}
