/*
 * Holds a router audit snapshot: versions, interfaces, DNS, hotspot and service settings, plus a
 * list of checks that the derived properties summarize. Every derived property rereads checks on
 * each access, so nothing is cached.
 */
package com.obtelin.ticket.data.setup

object RouterAutoSetup {

    enum class State { OK, TODO, BLOCKED, INFO }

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
        val ssid: String = "",
        val ports: List<PortInfo> = emptyList(),
        val pppoeClients: List<String> = emptyList(),
        val timezone: String = "",
        val cpuCount: Int = 1,
        val uptime: String = "",
        val wifiOpen: Boolean? = null,
        val hotspotDnsName: String = "",
        /** Bridge-Name, zu dem der WAN-Port gehoert (bridged WAN). */
        val wanBridge: String? = null,
        /** Der Bridge-Port, der als WAN dient. */
        val wanBridgePort: String? = null,
        /** Subnetze der WAN-Interfaces. */
        val wanNetworks: List<String> = emptyList(),
    ) {
        /**
         * Whitespace is trimmed first, so " 7.14" yields true and "6.49" false.
         */
        val v7: Boolean get() = version.trim().startsWith("7")
        val todo: Int get() = checks.count { it.state == State.TODO }
        /**
         * An empty check list counts as ready.
         */
        val ready: Boolean get() = checks.none { it.state == State.TODO || it.state == State.BLOCKED }
        /** Quote erfüllter Checks in % (OK/INFO zählen als erfüllt). */
        val score: Int
            get() {
                // Returns 0 instead of dividing by zero, even though ready is true in that case.
                if (checks.isEmpty()) return 0
                val ok = checks.count { it.state == State.OK || it.state == State.INFO }
                // Integer division truncates, so 2 fulfilled out of 3 checks gives 200 / 3 = 66.
                return ok * 100 / checks.size
            }
    }
}
