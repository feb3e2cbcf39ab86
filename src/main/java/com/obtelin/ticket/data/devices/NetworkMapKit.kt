/*
 * Builds a per-port picture of one RouterOS device, showing which client MAC sits behind which
 * interface. build first picks a port for each MAC, taking the first hit from wireless
 * registrations, then bridge hosts, then neighbors, then ARP. It then fills in each MAC's IP,
 * label, vendor and online state from leases, ARP and neighbors. Devices that cannot be placed
 * fall under a "?" port. The other public functions are standalone helpers: MAC normalisation,
 * byte-counter rate and text search over a built map.
 */
package com.obtelin.ticket.data.devices

/**
 * Port-level network map: which device hangs off which port of a router/switch.
 * Built from the device's RouterOS tables:
 *
 *   bridge hosts                  MACs and the port they were learned on
 *   wireless registrations        wireless clients and their AP interface
 *   DHCP leases                   address, hostname + vendor class-id
 *   arp + neighbors               presence and neighbor details
 *
 * Bridges and WAN interfaces are not ports. Anything that can't be pinned to a port
 * lands in a synthetic "?" row so nothing is silently dropped.
 */
object NetworkMapKit {

    /**
     * Port name given to devices with no located port; it also sorts after every named port that
     * carries devices.
     */
    const val UNLOCATED = "?"
    /**
     * Interface types that are listed as ports even when nothing is attached to them.
     */
    private val PORT_TYPES = setOf("ether", "wlan", "wifi", "cap", "vlan")

    /**
     * Makes MACs comparable across tables: "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF", and
     * null becomes "", which callers treat as no MAC.
     */
    fun mac(v: String?): String = (v ?: "").uppercase().replace('-', ':')

    /** MACs answering ARP = alive right now (RouterOS marks them reachable/...). */
    fun present(arp: List<Map<String, String>>): Set<String> =
        arp.filter { r ->
            when (r["status"]) {
                "reachable", "delay", "probe", "permanent", "stale" -> true
                "" -> (r["complete"] == "true" || (r["invalid"] == "false" && r["dynamic"] == "true"))
                // Entries with no status count as present if they are complete, or if they are
                // dynamic and not invalid, the same rule as for an empty status.
                null -> (r["complete"] == "true" || (r["invalid"] == "false" && r["dynamic"] == "true"))
                else -> false
            }
        }
            .mapNotNull { r -> r["mac-address"]?.let { mac(it) }?.takeIf { it.isNotBlank() } }
            .toSet()

    /** bytes → bits/s between two samples; 0 if the counter went backwards or no time passed. */
    fun rate(prevBytes: Long, curBytes: Long, dtMs: Long): Long =
        if (curBytes < prevBytes || dtMs <= 0) 0L else (curBytes - prevBytes) * 8_000 / dtMs

    /** Builds the port map of one device from its RouterOS tables. */
    fun build(
        identity: String,
        board: String,
        wan: Set<String>,
        interfaces: List<Map<String, String>>,
        bridgeHosts: List<Map<String, String>>,
        wireless: List<Map<String, String>>,
        leases: List<Map<String, String>>,
        arp: List<Map<String, String>>,
        neighbors: List<Map<String, String>>,
    ): NetworkMap {
        // Looks up the state and counters of each shown port by name; if two interfaces share a
        // name, the last one wins.
        val ifByName = interfaces.associateBy { it["name"] ?: "" }
        val bridges = interfaces.filter { it["type"] == "bridge" }.mapNotNull { it["name"] }.toSet()
        val ownMacs = interfaces.mapNotNull { r -> r["mac-address"]?.let { mac(it) } }.toSet()

        // Reduces an interface field to a single usable port. For example, "ether3,bridge" gives
        // "ether3", while a bridge, a WAN name or a blank gives null, so that source cannot place
        // the MAC.
        fun physical(i: String?): String? {
            if (i == null) return null
            val n = i.substringBefore(',').trim()
            return n.takeIf { it.isNotBlank() && it !in bridges && it !in wan }
        }

        // mac → port. Priority: wireless client > bridge host > neighbor > arp.
        // Later sources only fill MACs that have no port yet.
        val portOf = LinkedHashMap<String, String>()
        // Wireless MACs are always treated as online, even when ARP lacks them, and are flagged as
        // wireless.
        val wifiMacs = LinkedHashSet<String>()
        // This is the first source, so it writes without checking; a later registration for the
        // same MAC overwrites an earlier one.
        wireless.forEach { r ->
            val m = mac(r["mac-address"])
            val p = physical(r["interface"])
            if (p != null && m.isNotBlank()) { portOf[m] = p; wifiMacs += m }
        }
        // Local bridge entries are the router's own MACs, so they are skipped.
        bridgeHosts.filter { it["local"] != "true" }.forEach { r ->
            val m = mac(r["mac-address"])
            if (m.isNotBlank() && m !in portOf) physical(r["on-interface"])?.let { portOf[m] = it }
        }
        // Keyed by normalised MAC and reused later for vendor, identity and the equipment flag;
        // entries without a MAC collapse under the key "" and are skipped.
        val nb = neighbors.associateBy { mac(it["mac-address"]) }
        nb.forEach { (m, r) ->
            if (m.isNotBlank() && m !in portOf) physical(r["interface"])?.let { portOf[m] = it }
        }
        arp.forEach { r ->
            val m = mac(r["mac-address"])
            if (m.isNotBlank() && m !in portOf) physical(r["interface"])?.let { portOf[m] = it }
        }

        // A MAC is online if ARP reports it present or it is a wireless client.
        val alive = present(arp) + wifiMacs
        val leaseBy = leases.associateBy { mac(it["mac-address"]) }
        // LAN arp only: WAN arp entries are not endpoints…
        val arpBy = arp.filter { it["interface"] !in wan }.associateBy { mac(it["mac-address"]) }
        // …except a WAN MAC that could still be located on a port.
        val wanArp = arp.filter { it["interface"] in wan }
            .mapNotNull { r -> r["mac-address"]?.let { mac(it) } }.toSet()

        // MACs worth drawing: located ones, LAN arp entries and bound leases,
        // minus the device's own interfaces.
        val universe = (portOf.keys + arpBy.keys + leaseBy.filterValues { it["status"] == "bound" }.keys)
            .filter { it.isNotBlank() && it !in ownMacs && (it !in wanArp || it in portOf) }
            .toSet()

        // Builds one MapDevice for each MAC in the universe, reading lease, neighbor and LAN ARP
        // data by MAC.
        val devices = universe.map { m ->
            val ls = leaseBy[m]; val n = nb[m]; val a = arpBy[m]
            // Vendor is the neighbor platform and board joined by a space, such as "X Y". When
            // both are blank, it falls back to the OS guessed from the lease class-id.
            val vendor = listOfNotNull(
                n?.get("platform")?.takeIf { it.isNotBlank() },
                n?.get("board")?.takeIf { it.isNotBlank() },
            ).joinToString(" ").ifBlank { DeviceNaming.osFromClassId(ls?.get("class-id")) }
            // A non-blank lease address is preferred over the ARP address; with neither, the IP is
            // "".
            val ip = ls?.get("address")?.takeIf { it.isNotBlank() } ?: a?.get("address") ?: ""
            val label = DeviceNaming.bestName(
                leaseComment = ls?.get("comment"),
                identity = n?.get("identity"),
                hostName = ls?.get("host-name"),
            )
            // A device counts as equipment if it answered neighbor discovery or its vendor text
            // matches a known network-hardware name; equipment sorts first within its port.
            MapDevice(
                mac = m,
                ip = ip,
                name = label,
                vendor = vendor,
                online = m in alive,
                equipment = n != null || vendor.contains(Regex("mikrotik|ubiquiti|ubnt|airos|tp-?link|tenda|huawei|cisco", RegexOption.IGNORE_CASE)),
                port = portOf[m] ?: UNLOCATED,
                wifi = m in wifiMacs,
            )
        }

        // Groups devices by port; any key that is not an interface name is still shown through the
        // filter below.
        val byPort = devices.groupBy { it.port }
        // Ports to draw: enabled non-WAN interfaces of a port type, plus any
        // interface that carries devices; "?" when something couldn't be placed.
        val shown = (interfaces
            .filter { (it["type"] in PORT_TYPES && it["name"] !in wan && it["disabled"] != "true") || it["name"] in byPort.keys }
            .mapNotNull { it["name"] }
            + byPort.keys.filter { it == UNLOCATED || it !in ifByName })
            .distinct()

        // Ports with devices first, "?" after the named ones, then natural name order.
        val ports = shown.map { p ->
            MapPort(
                name = p,
                type = ifByName[p]?.get("type") ?: "",
                running = ifByName[p]?.get("running") == "true",
                rx = ifByName[p]?.get("rx-byte")?.toLongOrNull() ?: 0L,
                tx = ifByName[p]?.get("tx-byte")?.toLongOrNull() ?: 0L,
                comment = ifByName[p]?.get("comment") ?: "",
                devices = byPort[p].orEmpty().sortedWith(
                    compareByDescending<MapDevice> { it.equipment }
                        .thenByDescending { it.online }
                        .thenBy { it.label.lowercase() }
                ),
            )
        }.sortedWith(compareBy<MapPort> { it.devices.isEmpty() }.thenBy { it.name == UNLOCATED }
            .thenBy { natural(it.name) })

        // Only ports and their devices are returned; devices without a port appear under "?".
        return NetworkMap(identity, board, wan.toList(), ports)
    }

    /** Zero-pads digit runs so "ether10" sorts after "ether2". */
    private fun natural(s: String): String =
        Regex("\\d+").replace(s) { it.value.padStart(4, '0') }

    /** Search across devices: label / ip / mac / vendor / port. */
    fun search(map: NetworkMap, q: String): List<MapDevice> {
        // Matching ignores case and surrounding whitespace; a blank query returns nothing rather
        // than everything.
        val k = q.trim().lowercase()
        if (k.isBlank()) return emptyList()
        return map.devices.filter { d ->
            listOf(d.label, d.ip, d.mac, d.vendor, d.port).any { it.lowercase().contains(k) }
        }
    }
}
