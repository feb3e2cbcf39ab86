/*
 * Declares plain data types for a router audit and a hotspot review, with no logic of their own.
 * An Audit gathers settings read from a router plus a list of Check results, each tagged with a
 * State. A HotspotReview collects HotspotFix entries together with warnings and covered items.
 */
package com.obtelin.ticket.data.setup

/**
 * Only nested types live here, with no fields or methods.
 */
class RouterAutoSetup {

    // estado de cada verificação da auditoria
    enum class State { OK, TODO, BLOCKED, INFO }

    /**
     * Snapshot of one router's settings; nullable fields such as wan, lanBridge and wifiOpen can
     * record a value as absent.
     */
    data class Audit(
        val version: String,
        val board: String,
        val identity: String,
        val deviceMode: String?,
        val blockedFeatures: List<String>,
        val wan: String?,
        val wanHasInternet: Boolean,
        val wanHasDhcpClient: Boolean,
        val lanBridge: String?,
        val lanAddress: String?,
        val freePorts: List<String>,
        val wireless: List<String>,
        val wifi7: List<String>,
        val hasMasquerade: Boolean,
        val dnsServers: String,
        val dnsRemote: Boolean,
        val dnsProtected: Boolean,
        val hotspotServers: List<String>,
        val ntpEnabled: Boolean,
        val insecureServices: List<String>,
        val checks: List<Check>,
        val ssid: String,
        val ports: List<PortInfo>,
        val pppoeClients: List<String>,
        val timezone: String,
        val cpuCount: Int,
        val uptime: String,
        val wifiOpen: Boolean?,
        val hotspotDnsName: String,
        val wanBridge: String?,
        val wanBridgePort: String?,
        val wanNetworks: List<String>,
    )

    /**
     * One audit result: stable id, title, State and free-text detail.
     */
    data class Check(
        val id: String,
        val title: String,
        val state: State,
        val detail: String,
    )

    // correção a aplicar na hotspot: caminho RouterOS, id do item (null = sem item) e parâmetros
    data class HotspotFix(
        val path: String,
        val id: String?,
        val params: Map<String, String>,
        val note: String,
    )

    /**
     * Groups the fixes to apply with warnings and covered items; as data classes, reviews compare
     * by value.
     */
    data class HotspotReview(
        val fixes: List<HotspotFix>,
        val warnings: List<String>,
        val covered: List<String>,
    )
}
