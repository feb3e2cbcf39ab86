package com.obtelin.ticket.data.boost

object WanGuard {

    /**
     * Routes with a `dst-address` whose `category` doesn't mention
     * `check-gateway`. Setting `check-gateway=ping` on them lets the router
     * drop a route while its gateway is unreachable and restore it later.
     */
    fun listStaleStaticRoutes(client: MikrotikClient): List<Map<String, String>> =
        client.menu("/ip/route").print().filter {
            // A missing `category` counts as empty, so such rows are kept, while a missing or
            // blank `dst-address` always drops the row.
            it["dst-address"]?.isNotBlank() == true &&
                !it["category"].orEmpty().contains("check-gateway")
        }

    /** Set `check-gateway=ping` on the given route ids. */
    fun enableGatewayCheck(client: MikrotikClient, ids: List<String>) {
        // Sends one `set` command per id, each flagged destructive; an empty list sends nothing.
        ids.forEach { id ->
            client.runCommand(
                "/ip/route/set numbers=$id check-gateway=ping",
                destructive = true,
            )
        }
    }

    /**
     * Builds a DHCP-sourced `Uplink` from the interface's DHCP row, its default-route settings and
     * the current active interface and gateway sets.
     */
    private fun buildUplink(
        iface: String,
        gw: String,
        dr: Map<String, String>,
        activeIfaces: Set<String>,
        activeGws: List<String>,
        ifaces: Map<String, Map<String, String>>,
        dhcpRow: Map<String, String>,
    ): Uplink {
        val status = dr["status"].orEmpty()
        val running = dhcpRow["running"] == "true"
        val isEther = uplinksEther(ifaces, iface)
        val hasPoE = iface in activeIfaces
        // A missing or non-numeric distance falls back to 1.
        val routeDistance = dr["default-route-distance"]?.toIntOrNull() ?: 1
        // A prefix match, so any active gateway string that starts with `gw` marks it active; a
        // blank `gw` is never active.
        val gwIsActive = gw.isNotBlank() && activeGws.any { it.startsWith(gw) }
        val linkDowns = dhcpRow["link-downs"]?.toLongOrNull() ?: 0L
        return Uplink(
            source = "dhcp",
            name = iface,
            interface_ = iface,
            gateway = gw,
            status = status,
            running = running,
            isEthernet = isEther,
            hasPoE = hasPoE,
            distance = routeDistance,
            active = gwIsActive,
            linkDowns = linkDowns,
        )
    }

    private fun uplinksEther(ifaces: Map<String, Map<String, String>>, name: String): Boolean =
        // Decided by the interface's `type`, not by its name prefix.
        ifaces[name]?.get("type") in setOf("ether", "sfp", "bridge", "bonding", "wireless", "lte")

    /**
     * Sort key: `false` orders before `true`, so active uplinks come first.
     */
    private fun inactiveKey(u: Uplink): Comparable<*> = !u.active
    private fun distanceKey(u: Uplink): Comparable<*> = u.distance

    /**
     * Returns null when neither lookup finds the reading, including for an empty list.
     */
    private fun healthStatus(health: List<Map<String, String>>, name: String): String? {
        // Row keyed by `name` with the reading in `value`.
        health.firstOrNull { it["name"] == name }?.get("value")?.let { return it }
        // Fallback: first row holding the reading under the name as a column.
        return health.firstOrNull()?.get(name)
    }

    private fun entryKey(line: String, speed: String): String {
        // The text before the first "(", trimmed, or the whole trimmed line when there is none.
        val key = line.substringBefore("(").trim()
        val hex = Regex("^[0-9A-F]{8,}$")
        // The key is replaced by `speed` only when it is 8 or more uppercase hex characters
        // followed by "(", e.g. "0A1B2C3D (x)" gives `speed` while "ether1 (x)" gives "ether1".
        return if (line.contains("(") && key.matches(hex)) speed else key
    }
}
