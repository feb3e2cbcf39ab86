/*
 * Reads a MikroTik router through MikrotikClient and condenses what it finds into one Audit value
 * for a setup screen. audit reads system resources, identity, device mode (on versions that
 * support it), interfaces, addressing, routes, firewall, DNS, hotspot, NTP, services and radios.
 * From these it works out the WAN interface, the LAN bridge and the free ports, then builds an
 * ordered list of Check rows, each tagged with a State. Besides plain reads, it calls
 * FreshStart.locateInternetPort when the WAN is a bridge, and makes extra reads for Wi-Fi security
 * profiles and the hotspot profile.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

/**
 * Audit et configuration automatique d'un routeur MikroTik.
 */
object RouterAutoSetup {

    enum class State { OK, TODO, BLOCKED, INFO }

    /**
     * Radiographie complète du routeur : tout ce dont l'écran a besoin.
     */
    suspend fun audit(client: MikrotikClient): Audit {
        // Each single-row read falls back to an empty map when the router returns no row, so
        // missing fields read as null or "" instead of throwing. The version keeps only its first
        // word, so "7.15.3 (stable)" becomes "7.15.3".
        val res = client.read("/system/resource").firstOrNull().orEmpty()
        val version = res["version"].orEmpty().substringBefore(' ')
        val board = res["board-name"].orEmpty()
        val identity = client.read("/system/identity").firstOrNull()?.get("name").orEmpty()

        val (major, minor) = parseVersion(version)
        // Device mode is only queried from 7.13 on. A version parsed as (7, 12) gives hasDm false,
        // so mode stays null, blocked is empty and the mode check reports no restriction.
        val hasDm = major > 7 || (major == 7 && minor >= 13)
        val (mode, blocked) = if (hasDm)
            parseDeviceMode(client.read("/system/device-mode").firstOrNull())
        else null to emptyList()

        val clock = client.read("/system/clock").firstOrNull().orEmpty()
        val ifaces = client.read("/interface")
        val onlyPorts = client.read("/interface/bridge/port")
        val addrs = client.read("/ip/address")
        val dhc = client.read("/ip/dhcp-client")
        val ppoe = client.read("/interface/pppoe-client")
        val routes = client.read("/ip/route").filter { it["dst-address"] == "0.0.0.0/0" }
        val nats = client.read("/ip/firewall/nat")
        val flt = client.read("/ip/firewall/filter")
        val dns = client.read("/ip/dns").firstOrNull().orEmpty()
        val hsProfiles = client.read("/ip/hotspot")
        val ntp = client.read("/system/ntp/client").firstOrNull().orEmpty()
        val services = client.read("/ip/service")
        val wlIfaces = client.read("/interface/wireless")
        val wifiIfaces = client.read("/interface/wifi")

        val wireless = wlIfaces.mapNotNull { it["name"] }
        val wifi7 = wifiIfaces.mapNotNull { it["name"] }
        // Premier SSID non vide : interfaces wireless d'abord, puis wifi.
        val ssid = (wlIfaces.mapNotNull { it["ssid"] } +
            wifiIfaces.mapNotNull { it["configuration.ssid"] ?: it["ssid"] })
            .firstOrNull { it.isNotBlank() }
            .orEmpty()

        // ── WAN : bail déjà reçu, ou une passerelle par défaut portée par une liaison physique ──
        // `immediate-gw` (passerelle%interface) est préféré à `gateway`.
        val wanBound = dhc.firstOrNull { it["status"] == "bound" }?.get("interface")
        val wanPppoe = ppoe.firstOrNull { it["disabled"] != "true" }?.get("interface")
        val wanRoute = routes.firstNotNullOfOrNull { route ->
            route["immediate-gw"]?.substringAfter('%', "")?.takeIf { it.isNotBlank() }
                ?: route["gateway"]?.takeIf { gateway -> ifaces.any { it["name"] == gateway } }
        }
        val physicalEthers = ifaces.filter { it["type"] == "ether" }.mapNotNull { it["name"] }
        // WAN priority runs in this order: a bound DHCP client's interface, then the first enabled
        // PPPoE client's interface, then the route interface if it is an ether. After that comes
        // the first DHCP client's interface in any state, then the first ether port. With a bound
        // client on ether2 and a default route via ether1, wan is ether2.
        val wan = wanBound
            ?: wanPppoe
            ?: wanRoute?.takeIf { route ->
                ifaces.any { it["name"] == route && it["type"] == "ether" }
            }
            ?: dhc.firstOrNull()?.get("interface")
            ?: physicalEthers.firstOrNull()
        // wanUp is true when any default route is active and enabled, even one not going through
        // wan, or when a DHCP lease is bound.
        val wanUp = routes.any { yes(it["active"]) && it["disabled"] != "true" } || wanBound != null
        // Pending means a DHCP or PPPoE client sits on the chosen WAN. The connectivity check only
        // looks at it when wanUp is false and the WAN is not bridged.
        val wanPending = dhc.any { it["interface"] == wan } || ppoe.any { it["interface"] == wan }
        val wanBridgeName = wan?.takeIf { candidate -> ifaces.any { it["name"] == candidate && it["type"] == "bridge" } }
        val wanBridgePort = wanBridgeName?.let {
            // This lookup runs only when the WAN is a bridge. Any exception it throws is swallowed
            // and leaves the port null, so the audit still completes and the message simply omits
            // the cable hint.
            runCatching { com.obtelin.ticket.data.setup.FreshStart.locateInternetPort(client)?.first }.getOrNull()
        }
        // Keeps the addresses on the WAN plus every dynamic address, whatever interface holds it.
        val networks = addrs
            .filter { it["interface"] == wan || it["dynamic"] == "true" }
            .mapNotNull { it["address"] }

        // ── Ponts et plan d'adressage ──
        val bridges = ifaces.filter { it["type"] == "bridge" }.mapNotNull { it["name"] }
        // The LAN bridge is the first bridge with no port entry naming the WAN. A bridged WAN is
        // never a port of itself, so it can be picked here; that is why lanAddress is then
        // discarded.
        val lanBridge = bridges.firstOrNull { b -> onlyPorts.none { it["bridge"] == b && it["interface"] == wan } }
        val lanAddress = addrs.firstOrNull { it["interface"] == lanBridge && it["dynamic"] != "true" }?.get("address")
            ?.takeIf {
                // Adresse ignorée quand le pont local est aussi le pont du WAN.
                !(wanBridgeName != null && lanBridge == wanBridgeName)
            }

        // ── Ports physiques : ce qui est câblé, libre, utilisé par le Wi-Fi ──
        val portBridge = onlyPorts.associate { (it["interface"] ?: "") to it["bridge"] }
        // Lists every interface holding any address; it excludes ports from freePorts and sets
        // hasIp.
        val addrIfaces = addrs.mapNotNull { it["interface"] }.toSet()
        val cabled = physicalEthers + wireless + wifi7
        // A port is free when it is not the WAN, has no bridge-port entry and carries no address.
        // Ethers, legacy wireless and wifi interfaces are all candidates.
        val freePorts = cabled.filter { name ->
            name != wan && !portBridge.containsKey(name) && !addrIfaces.contains(name)
        }
        // hasIp is false for the WAN even when it holds an address, so the WAN row is marked only
        // through isWan.
        val portList = ifaces.filter { it["type"] in setOf("ether", "wlan", "wifi") }.mapNotNull { iface ->
            val n = iface["name"] ?: return@mapNotNull null
            PortInfo(
                name = n,
                type = iface["type"].orEmpty(),
                linkUp = yes(iface["running"]),
                disabled = yes(iface["disabled"]),
                inBridge = portBridge[n],
                hasIp = addrIfaces.contains(n) && n != wan,
                isWan = n == wan,
                comment = iface["comment"].orEmpty(),
            )
        }

        // NAT counts as done only when an enabled srcnat masquerade rule exists.
        val natOk = nats.any { it["chain"] == "srcnat" && it["action"] == "masquerade" && it["disabled"] != "true" }
        val dnsRemote = yes(dns["allow-remote-requests"])
        // DNS counts as protected when any input-chain drop rule's dst-port text contains "53",
        // for example "53" or "53,123".
        val dnsProtected = flt.any {
            it["chain"] == "input" && it["action"] == "drop" && (it["dst-port"]?.contains("53") == true)
        }
        val ntpOn = yes(ntp["enabled"])
        // Only telnet and ftp are flagged, and only while they are not disabled.
        val nonSecure = services
            .filter { it["name"] in setOf("telnet", "ftp") && it["disabled"] != "true" }
            .mapNotNull { it["name"] }
        val hsNames = hsProfiles.mapNotNull { it["name"] }

        // Rows come in a fixed order (mode, identity, clock, wan, dns, nat, lan, hotspot, optional
        // wifi, security), and each id appears at most once.
        val checks = buildList {
            // --- Préflight device-mode ------------------------------------------------------
            if (blocked.isEmpty()) add(Check("mode", "Mode appareil", State.OK,
                if (mode != null) "Mode « $mode » : toutes les fonctions nécessaires sont actives."
                else "Aucune restriction sur cette version."))
            else add(Check("mode", "Mode appareil", State.BLOCKED,
                "Mode « $mode » : désactive ${blocked.joinToString(", ") { blockedName(it) }}. " +
                    "Passage au mode « ${fullModeName(version)} » nécessaire."))

            // --- Identité & horloge ---------------------------------------------------------
            if (identity.isNotBlank() && identity != "MikroTik") add(Check("identity", "Nom du routeur", State.OK, identity))
            else add(Check("identity", "Nom du routeur", State.TODO, "Nom par défaut « MikroTik » : à personnaliser."))

            if (ntpOn) add(Check("clock", "Heure et fuseau", State.OK,
                "Synchronisation automatique active${clock["time-zone-name"]?.let { " ($it)" } ?: ""}."))
            else add(Check("clock", "Heure et fuseau", State.TODO,
                "Heure non synchronisée : l'expiration des jetons serait fausse."))

            // --- Connectivité ---------------------------------------------------------------
            if (wanBridgeName != null) {
                add(Check(
                    "wan",
                    "Internet",
                    State.TODO,
                    "Internet arrive par le pont « $wanBridgeName »" +
                        (wanBridgePort?.let { " (câble sur $it)" } ?: "") +
                        " : le réseau du fournisseur et celui des clients sont mélangés. " +
                        "Séparez le port Internet — « Repartir de zéro » le fait proprement.",
                ))
            } else if (wanUp) {
                add(Check("wan", "Internet", State.OK, "Connecté via ${wan ?: "?"}."))
            } else if (wanPending) {
                // Client DHCP ou PPPoE présent sur le WAN, sans sortie active.
                add(Check("wan", "Internet", State.INFO,
                    "En attente du fournisseur sur ${wan ?: "?"} (câble, modem ou Starlink)."))
            } else {
                // When no WAN was found at all, the message names ether1 as the place to
                // configure.
                add(Check("wan", "Internet", State.TODO,
                    "Aucune sortie Internet : à configurer sur ${wan ?: "ether1"}."))
            }
            // Résolution utilisable : relais actif ET au moins un serveur (statique ou reçu en DHCP).
            val dnsServers = dns["servers"]
            val dynamicDnsServers = dns["dynamic-servers"]
            // DNS is usable only when remote requests are allowed and there is at least one static
            // or DHCP-learned server. The row shows the static servers, or the dynamic ones when
            // the static list is blank.
            val dnsOk = dnsRemote && (!dnsServers.isNullOrBlank() || !dynamicDnsServers.isNullOrBlank())
            if (dnsOk) add(Check("dns", "Résolution DNS", State.OK,
                dnsServers.orEmpty().ifBlank { dynamicDnsServers.orEmpty() }))
            else add(Check("dns", "Résolution DNS", State.TODO, "DNS à configurer pour les clients."))
            if (natOk) add(Check("nat", "Partage Internet (NAT)", State.OK, "Masquerade actif."))
            else add(Check("nat", "Partage Internet (NAT)", State.TODO, "Les clients n'auraient pas Internet."))

            // --- Réseau local ---------------------------------------------------------------
            val lanPorts = onlyPorts.filter { it["bridge"] == lanBridge }.mapNotNull { it["interface"] }
            // The LAN check passes only when there is both a bridge and a static address on it.
            // The count covers every member port of that bridge.
            if (lanBridge != null && lanAddress != null)
                add(Check("lan", "Réseau local (pont)", State.OK,
                    "$lanBridge · $lanAddress · ${lanPorts.size} port(s)" +
                        (if (lanPorts.isNotEmpty()) " : ${lanPorts.joinToString(", ")}" else "")))
            else add(Check("lan", "Réseau local (pont)", State.TODO,
                if (freePorts.isEmpty()) "Pont local à créer."
                else "Pont local à créer avec ${freePorts.joinToString(", ")}."))

            // --- Services -------------------------------------------------------------------
            if (hsNames.isNotEmpty()) add(Check("hotspot", "Zone Wi-Fi (hotspot)", State.OK,
                hsNames.joinToString(", ")))
            else add(Check("hotspot", "Zone Wi-Fi (hotspot)",
                if (blocked.contains("hotspot")) State.BLOCKED else State.TODO,
                "Portail de connexion à installer."))

            // The Wi-Fi row is informational only and is left out when the router has no wireless
            // or wifi interface. The SSID is appended only when one was found.
            if (wireless.isNotEmpty() || wifi7.isNotEmpty())
                add(Check("wifi", "Wi-Fi intégré", State.INFO,
                    (wireless + wifi7)
                        .joinToString(", ") + (ssid.takeIf { it.isNotBlank() }?.let { " · « $it »" }.orEmpty())))

            // --- Sécurité & hygiène ---------------------------------------------------------
            if (nonSecure.isEmpty() && !(dnsRemote && !dnsProtected))
                add(Check("security", "Sécurité", State.OK, "Services sensibles fermés."))
            else {
                val details = buildList {
                    if (nonSecure.isNotEmpty()) add("${nonSecure.joinToString("/")} ouvert(s)")
                    if (dnsRemote && !dnsProtected) add("DNS ouvert depuis Internet")
                }
                add(Check("security", "Sécurité", State.TODO, details.joinToString(" · ")))
            }
        }

        // dnsServers here carries only the static servers, unlike the DNS check. cpuCount defaults
        // to 1 when the field is missing or not numeric.
        return Audit(
            version = version,
            board = board,
            identity = identity,
            mode = mode,
            blocked = blocked,
            wan = wan,
            wanUp = wanUp,
            wanPending = wanPending,
            lanBridge = lanBridge,
            lanAddress = lanAddress,
            freePorts = freePorts,
            wireless = wireless,
            wifi7 = wifi7,
            natOk = natOk,
            dnsServers = dns["servers"].orEmpty(),
            dnsRemote = dnsRemote,
            dnsProtected = dnsProtected,
            hotspots = hsNames,
            ntpOn = ntpOn,
            insecureServices = nonSecure,
            checks = checks,
            ssid = ssid,
            ports = portList,
            pppoeClients = ppoe.mapNotNull { it["name"] },
            timeZone = clock["time-zone-name"].orEmpty(),
            cpuCount = res["cpu-count"]?.toIntOrNull() ?: 1,
            uptime = res["uptime"].orEmpty(),
            openNetworkOk = if (wlIfaces.isEmpty() && wifiIfaces.isEmpty()) null
            else if (wlIfaces.isNotEmpty()) {
                // Réseau ouvert : le profil de sécurité de chaque interface est en mode « none ».
                val securityProfiles = client.read("/interface/wireless/security-profiles")
                // openNetworkOk is null when there are no radios. With legacy wireless interfaces,
                // each one's security profile (named "default" when unset) must have mode "none",
                // and a profile that is not found counts as not open. Wifi interfaces are only
                // examined when no legacy wireless interface exists.
                wlIfaces.all { wireless ->
                    val profileName = wireless["security-profile"] ?: "default"
                    securityProfiles.firstOrNull { it["name"] == profileName }?.get("mode") == "none"
                }
            }
            else wifiIfaces.all { face ->
                val auths = face["security.authentication-types"].orEmpty()
                // A wifi interface counts as open when both its authentication types and its
                // security field are blank. hotspotDnsName reads the profile of the first hotspot
                // only, and gives "" when there is none.
                auths.isBlank() && face["security"].isNullOrBlank()
            },
            hotspotDnsName = hsProfiles.firstOrNull()?.get("profile")?.let { profile ->
                client.read("/ip/hotspot/profile").firstOrNull { it["name"] == profile }?.get("dns-name")
            }.orEmpty(),
            wanBridged = wanBridgeName,
            wanBridgePort = wanBridgePort,
            networks = networks,
        )
    }

}
