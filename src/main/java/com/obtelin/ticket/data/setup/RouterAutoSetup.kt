/*
 * Holds the helpers for automatic MikroTik router setup. It reads tables so that any failure other
 * than cancellation becomes an empty list, and reports which required features device-mode
 * explicitly refuses. It also maps a RouterOS version to the name of its full device mode.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouterOsTrapException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Logique de mise en place automatique du routeur MikroTik.
 */
object RouterAutoSetup {

    const val WIFI_TASK = "jpc-setup-wifi"

    const val NTP_SERVERS = "162.159.200.123,216.239.35.0,pool.ntp.org"

    /** Fonctions indispensables au fonctionnement du commerce. */
    val REQUIRED_FEATURES = linkedMapOf(
        "hotspot" to "la zone Wi-Fi (portail de connexion)",
        "scheduler" to "l'expiration automatique des jetons",
        "fetch" to "les mises à jour, le test de débit et l'accès distant"
    )

    /** Lit une table, ou liste vide si la fonction est absente/inaccessible. */
    private suspend fun MikrotikClient.read(path: String): List<Map<String, String>> {
        val result = listTable(path)
        // L'annulation de la coroutine doit toujours être propagée.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // Any other failure yields an empty list, so callers cannot tell a missing feature from a
        // read error.
        return result.getOrDefault(emptyList())
    }

    /**
     * Analyse la ligne /system/device-mode : retourne (mode, fonctions requises
     * actuellement bloquées). Une fonction est considérée bloquée si elle est
     * explicitement refusée ("no"/"false").
     */
    private fun parseDeviceMode(row: Map<String, String>?): Pair<String?, List<String>> {
        if (row.isNullOrEmpty()) return null to emptyList()
        // A missing key counts as allowed, and linkedMapOf keeps the blocked names in declaration
        // order.
        val blocked = REQUIRED_FEATURES.keys.filter { row[it] == "no" || row[it] == "false" }
        return row["mode"] to blocked
    }

    /** Libellé d'une fonction bloquée, pour le message du mode appareil. */
    private fun blockedName(feature: String) = REQUIRED_FEATURES[feature] ?: feature

    private fun yes(v: String?) = v == "true" || v == "yes"

    /** Convertit une version RouterOS ("7.14.3 (stable)") en (majeur, mineur). */
    fun parseVersion(v: String): Pair<Int, Int> {
        // "7.14.3 (stable)" becomes "7.14.3", which splits into ["7","14","3"] and gives (7, 14).
        val parts = v.trim().substringBefore(' ').split('.')
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        // A non-numeric part falls back to 0, so an empty string gives (0, 0).
        val minor = parts.getOrNull(1)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
        return major to minor
    }

    /**
     * Nom du mode COMPLET correspondant à la version : "enterprise" (≤ 7.16) ou
     * "advanced" (≥ 7.17).
     */
    fun fullModeName(version: String): String {
        val (major, minor) = parseVersion(version)
        // 7.16 gives "enterprise", and 7.17 or 8.0 gives "advanced". An unparseable version, read
        // as (0, 0), gives "enterprise".
        return if (major > 7 || (major == 7 && minor >= 17)) "advanced" else "enterprise"
    }

    /*
     * Reads a MikroTik router through MikrotikClient and condenses what it finds into one Audit value
     * for a setup screen. audit reads system resources, identity, device mode (on versions that
     * support it), interfaces, addressing, routes, firewall, DNS, hotspot, NTP, services and radios.
     * From these it works out the WAN interface, the LAN bridge and the free ports, then builds an
     * ordered list of Check rows, each tagged with a State. Besides plain reads, it calls
     * FreshStart.locateInternetPort when the WAN is a bridge, and makes extra reads for Wi-Fi security
     * profiles and the hotspot profile.
     */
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
                running = yes(iface["running"]),
                disabled = yes(iface["disabled"]),
                bridge = portBridge[n],
                hasIp = addrIfaces.contains(n) && n != wan,
                isWan = n == wan,
                comment = iface["comment"].orEmpty(),
            )
        }

        // NAT counts as done only when an enabled srcnat masquerade rule exists.
        val natOk = nats.any { it["chain"] == "srcnat" && it["action"] == "masquerade" && it["disabled"] != "true" }
        val dnsRemote = yes(dns["allow-remote-requests"])
        // DNS counts as protected when any input-chain drop rule's dst-port list includes "53",
        // for example "53" or "53,123".
        val dnsProtected = flt.any {
            it["chain"] == "input" && it["action"] == "drop" &&
                (it["dst-port"]?.split(',')?.any { p -> p.trim() == "53" } == true)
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
            deviceMode = mode,
            blockedFeatures = blocked,
            wan = wan,
            wanHasInternet = wanUp,
            wanHasDhcpClient = wanPending,
            lanBridge = lanBridge,
            lanAddress = lanAddress,
            freePorts = freePorts,
            wireless = wireless,
            wifi7 = wifi7,
            hasMasquerade = natOk,
            dnsServers = dns["servers"].orEmpty(),
            dnsRemote = dnsRemote,
            dnsProtected = dnsProtected,
            hotspotServers = hsNames,
            ntpEnabled = ntpOn,
            insecureServices = nonSecure,
            checks = checks,
            ssid = ssid,
            ports = portList,
            pppoeClients = ppoe.mapNotNull { it["name"] },
            timezone = clock["time-zone-name"].orEmpty(),
            cpuCount = res["cpu-count"]?.toIntOrNull() ?: 1,
            uptime = res["uptime"].orEmpty(),
            wifiOpen = if (wlIfaces.isEmpty() && wifiIfaces.isEmpty()) null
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
            wanBridge = wanBridgeName,
            wanBridgePort = wanBridgePort,
            wanNetworks = networks,
        )
    }

    /*
     * Builds RouterOS device-mode requests and small IPv4 helpers used while setting up a router.
     * requestAdvancedMode sends update attempts through MikrotikClient, from the most specific to the
     * least, and turns the kept error into a user-facing message. deviceModeCommand renders that same
     * first attempt as a command line. poolSize and configuratorAddresses both use isValidIp to reject
     * malformed addresses before parsing them.
     */

    /**
     * Asks the router for its full device mode, trying each candidate mode and
     * feature combination in turn and keeping the first that RouterOS accepts.
     * An error that is not a RouterOS refusal stops the search.
     */
    suspend fun requestAdvancedMode(
        client: MikrotikClient,
        version: String,
        blocked: List<String>
    ): Result<String> {
        val preferred = fullModeName(version)
        // The fallback is whichever of "advanced" or "enterprise" fullModeName did not return, so
        // the third attempt always uses the other name.
        val other = if (preferred == "advanced") "enterprise" else "advanced"
        // Each blocked feature name maps to "yes". When blocked is empty, the keys of
        // REQUIRED_FEATURES are used instead, in their insertion order.
        val features = blocked.ifEmpty { REQUIRED_FEATURES.keys.toList() }.associateWith { "yes" }
        val attempts = listOf(
            mapOf("mode" to preferred) + features,
            mapOf("mode" to preferred),
            mapOf("mode" to other)
        )
        var firstError: Throwable? = null
        for (attempt in attempts) {
            val result = try {
                client.runDetached("/system/device-mode/update", attempt)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (result.isSuccess) {
                return Result.success(attempt.getValue("mode"))
            }
            val error = result.exceptionOrNull() ?: continue
            // Keep the first error, unless it was only a mode mismatch.
            val prev = firstError
            // The first error sticks unless it is a mode mismatch. For example, if the first
            // attempt fails with "does not match" and the second with "not permitted", the
            // permission error is kept.
            if (prev == null || prev.message.orEmpty().contains("does not match", ignoreCase = true)) {
                firstError = error
            }
            // A RouterOS refusal moves on to the next attempt.
            val refused = error is RouterOsTrapException ||
                listOf("match", "unknown", "invalid", "expected", "400")
                    .any { error.message.orEmpty().contains(it, ignoreCase = true) }
            // Any other error, such as a network failure, ends the loop and skips the remaining
            // attempts.
            if (!refused) {
                break
            }
        }
        val msg = firstError?.message.orEmpty()
        return Result.failure(IllegalStateException(when {
            msg.contains("does not match", ignoreCase = true) ->
                "Cette version de RouterOS ($version) ne propose pas le mode complet. " +
                    "Mettez le routeur à jour (Système → Mise à jour) puis réessayez."
            msg.contains("not permitted", ignoreCase = true) ||
                msg.contains("permission", ignoreCase = true) ->
                "Le compte utilisé n'a pas les droits « full » sur le routeur."
            // Reached when the kept error carries no message.
            msg.isBlank() ->
                "Le routeur n'a pas accepté la demande."
            else -> "Le routeur a refusé : $msg"
        }))
    }

    /** Device-mode command matching requestAdvancedMode's first attempt. */
    fun deviceModeCommand(version: String, blocked: List<String>): String {
        val mode = fullModeName(version)
        val features = (blocked.ifEmpty { REQUIRED_FEATURES.keys.toList() })
            .joinToString("") { """ $it=yes""" }
        // For example, blocked ["a","b"] yields "/system/device-mode/update mode=<mode> a=yes
        // b=yes".
        return "/system/device-mode/update mode=$mode$features"
    }

    /** "192.168.88.1" -> "192.168.88.0/24" */
    internal fun cidr24(ip: String): String = "${ip.substringBeforeLast('.')}.0/24"

    /** Default DHCP pool derived from a gateway address. */
    fun defaultPool(gateway: String): Pair<String, String> {
        val base = gateway.substringBeforeLast('.')
        return "$base.10" to "$base.254"
    }

    fun isValidIp(ip: String): Boolean {
        val parts = ip.trim().split('.')
        return parts.size == 4 && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true && it.isNotEmpty() }
    }

    /** Number of leases in a start-end pool, 0 when invalid. */
    fun poolSize(start: String, end: String): Int {
        // Address as a 32-bit number.
        fun poolSizeOf(ip: String): Long {
            val p = ip.trim().split('.').map { it.toLong() }
            return p[0] * 16777216 + p[1] * 65536 + p[2] * 256 + p[3]
        }
        // Validating first guarantees that poolSizeOf sees four numeric parts and never throws.
        if (!isValidIp(start) || !isValidIp(end)) return 0
        // Inclusive count: .10 to .254 gives 245. An end before the start clamps to 0, and the
        // result is capped at 65536.
        return (poolSizeOf(end) - poolSizeOf(start) + 1).coerceIn(0L, 65536L).toInt()
    }

    /**
     * Valid addresses of the sessions currently logged in on the router,
     * without their scope suffix.
     */
    suspend fun configuratorAddresses(client: MikrotikClient): List<String> =
        client.read("/user/active")
            .mapNotNull { it["address"]?.substringBefore('%') }
            .filter { isValidIp(it) }
            .distinct()

    /*
     * Adds hotspot bypass bindings for the addresses that configuratorAddresses returns, and builds
     * the ordered list of setup steps. bypassConfigurator reads the ARP table and the existing
     * bindings once, before its loop, then resolves each address to a MAC and adds a binding only when
     * none exists.
     */

    /**
     * Rend les appareils d'administration « contournés » au niveau du hotspot (pas de page
     * de connexion), mais SEULEMENT s'ils ne sont pas déjà liés — on ne touche pas à un appareil déjà bypassed.
     *
     * @return nombre d'entrées ajoutées
     */
    suspend fun bypassConfigurator(client: MikrotikClient): Int {
        val addrs = configuratorAddresses(client)
        if (addrs.isEmpty()) return 0
        val arp = client.read("/ip/arp")
        val bindings = client.read("/ip/hotspot/ip-binding")
        var added = 0
        for (addr in addrs) {
            // An address with no ARP entry is skipped and not counted.
            val entry = arp.firstOrNull { it["address"] == addr } ?: continue
            // An ARP entry with a missing or blank MAC is skipped and not counted.
            val mac = entry["mac-address"]?.takeIf { it.isNotBlank() } ?: continue
            val already = bindings.any {
                // A binding counts as existing if its MAC matches ignoring case or its address
                // matches exactly, so a stored "AA:BB:…" matches ARP "aa:bb:…".
                it["mac-address"].equals(mac, ignoreCase = true) || it["address"] == addr
            }
            if (already) continue // déjà lié : on n'y touche pas
            if (client.addRow("/ip/hotspot/ip-binding", mapOf(
                "mac-address" to mac,
                "type" to "bypassed",
                "comment" to "jpc-setup appareil d'administration ($addr)",
            )).isFailure) continue
            // Counts only rows whose addRow call succeeded.
            added++
        }
        return added
    }

    /** Plan ordonné : le WiFi, s'il y en a, est toujours en dernier. */
    fun plan(a: Audit, o: Options): List<Step> = buildList {
        add(Step("identity", "Nom du routeur"))
        add(Step("clock", "Heure et fuseau horaire"))
        add(Step("wan", "Accès Internet"))
        add(Step("dns", "Résolution DNS"))
        add(Step("nat", "Partage Internet (NAT)"))
        if (o.optimize) add(Step("perf", "Optimisation du débit"))
        add(Step("bridge", "Pont local et ports"))
        add(Step("lan", "Adresse et DHCP du réseau local"))
        if (o.hotspot) add(Step("hotspot", "Zone Wi-Fi (hotspot)"))
        add(Step("security", "Sécurité"))
        if (o.backup) add(Step("backup", "Sauvegarde « obtelin-setup »"))
        // Wifi is added when either radio list in the audit is non-empty.
        if (a.wireless.isNotEmpty() || a.wifi7.isNotEmpty()) add(Step("wifi", "Réseau Wi-Fi (en dernier)"))
    }

    /*
     * Runs a router's automatic setup as twelve named steps in a fixed order, each passed through
     * applyStepsRun with the same step list, `only` filter, shared link-down flag, link-loss callback
     * and progress callback. Holders created here are shared between steps: wanOut is given to the wan
     * step and later read by nat, perf and security, and lan is given to bridge and later read by lan
     * and hotspot. Because of this the calls must keep their order.
     */

    /** Run the ordered setup steps, returning the step list. */
    suspend fun applySteps(
        client: MikrotikClient, a: Audit, o: Options,
        onUpdate: (List<Step>) -> Unit = {},
        only: Set<String>? = null,
        /** Called by a step that lost the link to the router. */
        onLinkLost: (suspend () -> Boolean)? = null,
    ): List<Step> {
        // The plan is built before any step runs, and a snapshot is reported at once so a listener
        // sees every step up front.
        val steps = plan(a, o).toMutableList()
        // One flag is shared by every step run, so a lost link seen by one step is visible to the
        // ones after it.
        val linkDown = Ref.BooleanRef()
        onUpdate(steps.toList())

        // The WAN port is whatever the user picked; fall back to Audit discovery
        // only if it is unset.
        val wan = o.wan ?: a.wan ?: "ether1"
        val wanOut = Ref.ObjectRef<String>()
        wanOut.element = wan

        // 1 identity
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "identity", identityStep(o, a, client))
        // 2 clock
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "clock", clockStep(a, o, client))
        // 3 wan
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "wan", wanStep(client, o, wan, a, wanOut))
        // 4 dns
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "dns", { dnsStep(o, a, client) })
        // 5 nat
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "nat", { natStep(client, wanOut) })
        // 6 perf
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "perf", perfStep(client, a, o, wan, wanOut))
        // 7 bridge
        val lan = Ref.ObjectRef<String?>()
        // The holder starts at the audited bridge and is read by the lan and hotspot steps after
        // the bridge step.
        lan.element = a.lanBridge
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "bridge", bridgeStep(lan, o, client, a, wan))
        // 8 lan
        // Gateway IP: the audited LAN address without its prefix, else the configured gateway.
        val gatewayIp = a.lanAddress?.substringBefore('/') ?: o.gateway.trim()
        val (defStart, defEnd) = defaultPool(gatewayIp)
        // A blank or invalid pool bound falls back to the default pool for the gateway.
        val poolStart = o.poolStart.trim().takeIf { isValidIp(it) } ?: defStart
        val poolEnd = o.poolEnd.trim().takeIf { isValidIp(it) } ?: defEnd
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "lan", lanStep(lan, gatewayIp, client, poolStart, poolEnd, o))
        // 9 hotspot
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "hotspot", hotspotStep(a, client, lan, gatewayIp, o, poolStart, poolEnd))
        // 10 wireless
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "wifi", wifiStep(o, client, a))
        // 11 security
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "security", securityStep(o, client, wanOut))
        // 12 backup
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "backup", backupStep(client))

        // A copy is returned, so later changes to the working list do not reach the caller.
        return steps.toList()
    }

    // Fabriques des étapes : chacune renvoie le bloc que applyStepsRun exécute.
    private fun identityStep(o: Options, a: Audit, client: MikrotikClient): suspend () -> String? = { applyIdentity(o, a, client) }
    private fun clockStep(a: Audit, o: Options, client: MikrotikClient): suspend () -> String? = { applyClock(a, o, client) }
    private fun wanStep(client: MikrotikClient, o: Options, wan: String, a: Audit, wanOut: Ref.ObjectRef<String>): suspend () -> String? =
        { ApplyWanMode(client, o, wan, a, wanOut).invoke() }
    private fun perfStep(client: MikrotikClient, a: Audit, o: Options, wan: String, wanOut: Ref.ObjectRef<String>): suspend () -> String? =
        { throughputStep(client, a, o, wan, wanOut) }
    private fun bridgeStep(lan: Ref.ObjectRef<String?>, o: Options, client: MikrotikClient, a: Audit, wan: String): suspend () -> String? =
        { ApplyLanBridge(lan, o, client, a, wan)() }
    private fun lanStep(lan: Ref.ObjectRef<String?>, gw: String, client: MikrotikClient, start: String, end: String, o: Options): suspend () -> String? =
        { applyLanAddressing(lan, gw, client, start, end, o) }
    private fun hotspotStep(a: Audit, client: MikrotikClient, lan: Ref.ObjectRef<String?>, gatewayIp: String, o: Options, poolStart: String, poolEnd: String): suspend () -> String? =
        { applyHotspot(a, client, lan, gatewayIp, o, poolStart, poolEnd) }
    private fun wifiStep(o: Options, client: MikrotikClient, a: Audit): suspend () -> String? = { routerAutoSetupWifiStep(o, client, a) }
    private fun securityStep(o: Options, client: MikrotikClient, wanOut: Ref.ObjectRef<String>): suspend () -> String? = { hardenRouter(o, client, wanOut) }
    private fun backupStep(client: MikrotikClient): suspend () -> String? = { backupSetup(client) }

    /*
     * Runs a live throughput check and tune-up on a RouterOS device through MikrotikClient. It reads
     * the WAN port's link negotiation. It adds TCP MSS clamp rules to the forward mangle chain when
     * the WAN looks like PPPoE. It inserts a FastTrack rule pair only when none is active and no
     * hotspot is in use. Each step reads the table before writing, and every outcome becomes a short
     * note in one returned string.
     */

    // ── 6. Optimisation du débit ─────────────────────────────────────────────

    /**
     * Diagnostique et optimise le débit (mesuré en direct sur l'appareil) :
     *  1. négociation du lien WAN — un 10 Mbps ou un half-duplex signale un câble / connecteur fautif ;
     *  2. MSS clamping sur le lien WAN si PPPoE ;
     *  3. FastTrack sur le forward, SEULEMENT si absent et sans hotspot : on ne crée jamais de doublon,
     *     et on préserve les limites de débit des tickets.
     * Renvoie les notes jointes, ou null s'il n'y en a aucune.
     */
    suspend fun optimizeThroughput(client: MikrotikClient, a: Audit, o: Options,
                                   wan: String, wanOut: String): String? {
        val notes = mutableListOf<String>()

        // 1. Négociation du lien
        val monitor: List<Map<String, String>>? =
            client.call("/interface/ethernet/monitor", mapOf("numbers" to wan, "once" to "")).getOrNull()
        // Only the first row of the one-shot monitor reply is read, and a failed call or an empty
        // reply skips the link check silently.
        val m = monitor?.firstOrNull()
        if (m != null) {
            val rate = m["rate"] ?: ""
            val full = m["full-duplex"]
            // Branches are ordered by severity, so a 10 Mbps half-duplex link reports only the 10
            // Mb/s warning, and a blank rate adds no note.
            when {
                m["status"] == "no-link" -> notes += "⚠ aucun lien sur $wan"
                rate.startsWith("10Mbps") -> notes += "⚠ $wan négocié à 10 Mb/s : câble ou connecteur défectueux (débit plafonné)"
                full == "false" || full == "no" -> notes += "⚠ $wan en half-duplex : changez le câble"
                rate.isNotBlank() -> notes += "lien $wan $rate"
            }
        }

        // 2. MSS clamping si PPPoE
        val pppoe = (wanOut != wan) || a.pppoeClients.isNotEmpty() || o.wanMode == WanMode.PPPOE
        if (pppoe) {
            val mangle = client.listTable("/ip/firewall/mangle").getOrElse { emptyList() }
            for (dir in listOf("out-interface", "in-interface")) {
                // The tag comes from the direction prefix: "out-interface" gives "jpc-setup
                // mss-out" and "in-interface" gives "jpc-setup mss-in". This comment is what
                // identifies an existing rule.
                val tag = "jpc-setup mss-${dir.substringBefore('-')}"
                if (mangle.none { it["comment"] == tag }) {
                    // getOrThrow makes a failed insert abort the whole run and drops the notes
                    // gathered so far.
                    client.addRow("/ip/firewall/mangle", mapOf(
                        "chain" to "forward", dir to wanOut, "protocol" to "tcp",
                        "tcp-flags" to "syn", "tcp-mss" to "1441-65535",
                        "action" to "change-mss", "new-mss" to "1440",
                        "passthrough" to "yes", "comment" to tag)).getOrThrow()
                    // The note follows the out rule only, so a run that adds just the in rule
                    // reports nothing.
                    if (dir == "out-interface") notes += "MSS PPPoE ajusté (1440)"
                }
            }
        }

        // 3. FastTrack — un FastTrack existant est respecté, avec un avis si un hotspot coexiste
        //    (les plafonds des tickets risquent d'être contournés). Jamais ajouté avec un hotspot.
        //    Si l'ajout avec hw-offload échoue, on retente sans.
        val filters = client.listTable("/ip/firewall/filter").getOrElse { emptyList() }
        // Any fasttrack rule not marked disabled=true counts, whoever created it.
        val hasFast = filters.any { it["action"] == "fasttrack-connection" && it["disabled"] != "true" }
        val hotspotInUse = o.hotspot || a.hotspotServers.isNotEmpty()
        when {
            hasFast -> if (hotspotInUse) notes += "⚠ FastTrack actif avec un hotspot : les limites de débit des tickets peuvent être ignorées"
                       else notes += "FastTrack déjà actif"
            hotspotInUse -> notes += "FastTrack non activé (préserve les limites de débit des tickets)"
            else -> {
                val accept = mapOf("chain" to "forward", "action" to "accept",
                    "connection-state" to "established,related", "comment" to "jpc-setup accept established")
                val fast = mapOf("chain" to "forward", "action" to "fasttrack-connection",
                    "connection-state" to "established,related", "hw-offload" to "yes",
                    "comment" to "jpc-setup fasttrack")
                // The accept rule for established traffic is inserted first.
                // optimizeThroughputFirst is queried again before each insert, and when it returns
                // a value the rule is placed before it, otherwise at the table's end.
                client.addRow("/ip/firewall/filter",
                    optimizeThroughputFirst(client)?.let { accept + ("place-before" to it) } ?: accept).getOrThrow()
                // A failed hw-offload insert is retried without that key, and only a failure of
                // the retry throws.
                if (client.addRow("/ip/firewall/filter",
                        optimizeThroughputFirst(client)?.let { fast + ("place-before" to it) } ?: fast).isFailure) {
                    client.addRow("/ip/firewall/filter",
                        (optimizeThroughputFirst(client)?.let { fast + ("place-before" to it) } ?: fast) - "hw-offload").getOrThrow()
                }
                notes += "FastTrack activé (débit maximal)"
            }
        }

        // With no notes the joined text is empty and becomes null.
        return notes.joinToString(" · ").ifBlank { null }
    }

    /*
     * Reads and edits a MikroTik RouterOS router through a MikrotikClient, and turns the results into
     * report text. wifiOps compares wireless, security-profile and wifi tables that were already read
     * from the router against the requested SSID and security, and returns only the edits that would
     * change something. wifiTaskScript wraps command strings into a scheduler script that runs once
     * and then removes itself. apply hands the work to applySteps, turns each reported list of steps
     * into a progress fraction, and formats the final steps as report lines. isLinkLoss sorts errors
     * by message text, so callers can tell a dropped link from other failures.
     */

    /**
     * apply counts DONE, SKIPPED and FAILED as finished when it computes progress; only PENDING
     * and RUNNING are still open.
     */
    enum class StepStatus { PENDING, RUNNING, DONE, SKIPPED, FAILED }

    /** Vrai si l'erreur (ou sa cause) ressemble à une perte du lien avec le routeur. */
    fun isLinkLoss(t: Throwable): Boolean {
        // The message and the cause's message are joined and lowercased with Locale.ROOT, so
        // matching does not depend on the device language; a null message counts as empty.
        val m = ((t.message ?: "") + " " + (t.cause?.message ?: "")).lowercase(Locale.ROOT)
        // The check looks for substrings anywhere in the text, so a message such as "read timed
        // out after 5s" matches "timed out".
        return listOf(
            "timed out",
            "connexion perdue",
            "injoignable",
            "interrompue",
            "connection reset",
            "broken pipe",
            "socket closed",
            "connection refused",
        ).any { m.contains(it) }
    }

    /**
     * Fige l'adresse MAC courante du pont (auto-mac=no, admin-mac). Retourne une
     * mention pour la checklist, ou null si l'adresse n'a pas besoin (ou ne peut
     * pas) être figée : pont absent, MAC vide ou nulle, ou déjà figée.
     */
    suspend fun pinBridgeMac(client: MikrotikClient, bridge: String?): String? {
        if (bridge.isNullOrBlank()) return null
        // If the bridge table cannot be read, or no row has this name, the method returns null and
        // the error is dropped.
        val br = client.listTable("/interface/bridge").getOrElse { return null }
            .firstOrNull { it["name"] == bridge } ?: return null
        val autoSet = br["auto-mac"]
        // Trimming '0' and ':' from both ends catches an all-zero MAC, so "00:00:00:00:00:00"
        // becomes empty and is rejected.
        val mac = br["mac-address"]?.takeIf { it.isNotBlank() }
            ?.takeIf { it.trim('0', ':').isNotEmpty() } ?: return null
        // RouterOS may report the setting as "false" or as "no", and both mean the MAC is already
        // fixed.
        if (autoSet == "false" || autoSet == "no") return null
        val id = br[".id"] ?: return null
        // Unlike the read above, a failed write is thrown to the caller.
        client.setRow("/interface/bridge", id, mapOf("auto-mac" to "no", "admin-mac" to mac)).getOrThrow()
        return "MAC du pont figée ($mac)"
    }

    /** Chaîne RouterOS entre guillemets, avec \, " et $ échappés. */
    fun rosString(v: String): String {
        // Backslashes are escaped first; otherwise the backslashes added before quotes and $ would
        // be doubled again. For example, a"b becomes "a\"b".
        val escaped = v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
        return "\"$escaped\""
    }

    /**
     * Constitution des opérations Wi-Fi, à partir des tables déjà lues sur le
     * routeur ([wireless]/[profiles]/[wifi]) ; ne crée pas les éléments absents.
     * Les opérations sur les profils de sécurité viennent en premier, puis celles
     * sur les radios. [tune] ajoute les réglages d'optimisation des radios
     * physiques.
     */
    fun wifiOps(
        wireless: List<Map<String, String>>,
        profiles: List<Map<String, String>>,
        wifi: List<Map<String, String>>,
        ssid: String,
        sec: WifiSecurity,
        pass: String,
        tune: Boolean = false,
    ): List<WifiOp> {
        val secOps = mutableListOf<WifiOp>()
        val ops = mutableListOf<WifiOp>()
        // Several radios can share one profile, and secDone makes sure each profile gets at most
        // one operation.
        val secDone = mutableSetOf<String>()
        for (wl in wireless) {
            val name = wl["name"] ?: continue
            val id = wl[".id"] ?: continue
            if (sec != WifiSecurity.KEEP) {
                // A missing or blank profile name falls back to "default".
                val spn = wl["security-profile"]?.takeIf { it.isNotBlank() } ?: "default"
                val sp = profiles.firstOrNull { it["name"] == spn }
                val spid = sp?.get(".id")
                if (sp != null && spid != null && secDone.add(spn)) {
                    // An operation is added only when the profile differs from the request, so
                    // running this again on an already configured router adds none.
                    if (sec == WifiSecurity.OPEN && sp["mode"] != "none") {
                        secOps += WifiOp("/interface/wireless/security-profiles", spid, spn,
                            mapOf("mode" to "none"))
                    } else if (sec == WifiSecurity.WPA &&
                        (sp["mode"] != "dynamic-keys" || sp["wpa2-pre-shared-key"] != pass)
                    ) {
                        secOps += WifiOp("/interface/wireless/security-profiles", spid, spn, mapOf(
                            "mode" to "dynamic-keys",
                            "authentication-types" to "wpa2-psk",
                            "wpa2-pre-shared-key" to pass,
                        ))
                    }
                }
            }
            val props = mutableMapOf<String, String>()
            if (wl["disabled"] == "true") props["disabled"] = "no"
            // Radio physique qui n'est ni en ap-bridge ni en bridge : passage en point d'accès.
            if (wl["interface-type"] != "virtual" && wl["mode"] != "ap-bridge" && wl["mode"] != "bridge") {
                props["mode"] = "ap-bridge"
            }
            if (tune && wl["interface-type"] != "virtual") {
                // Réglages d'optimisation, seulement pour les propriétés présentes
                // sur la radio et dont la valeur diffère.
                val want = mapOf(
                    "wmm-support" to "enabled",
                    "adaptive-noise-immunity" to "ap-and-client-mode",
                    "multicast-helper" to "full",
                )
                for ((key, value) in want) {
                    // Keys the radio does not report are skipped, so older radios are not sent
                    // properties they lack.
                    if (wl.containsKey(key) && wl[key] != value) props[key] = value
                }
            }
            // SSID demandé, s'il n'est pas vide et diffère de l'actuel.
            if (ssid.isNotBlank() && wl["ssid"] != ssid) props["ssid"] = ssid
            if (props.isNotEmpty()) ops += WifiOp("/interface/wireless", id, name, props)
        }
        for (wf in wifi) {
            val name = wf["name"] ?: continue
            val id = wf[".id"] ?: continue
            val props = mutableMapOf<String, String>()
            if (wf["disabled"] == "true") props["disabled"] = "no"
            // Only the passphrase is compared. If it already matches, the authentication types are
            // not checked.
            if (sec == WifiSecurity.WPA && wf["security.passphrase"] != pass) {
                props["security.authentication-types"] = "wpa2-psk,wpa3-psk"
                props["security.passphrase"] = pass
            }
            if (sec == WifiSecurity.OPEN) {
                val at = wf["security.authentication-types"]
                // Both fields are set to empty strings, and only when authentication types are
                // currently set.
                if (!at.isNullOrBlank()) {
                    props["security.authentication-types"] = ""
                    props["security.passphrase"] = ""
                }
            }
            if (ssid.isNotBlank()) {
                // Falls back to the plain "ssid" key when "configuration.ssid" is absent.
                val cur = wf["configuration.ssid"] ?: wf["ssid"]
                if (cur != ssid) props["configuration.ssid"] = ssid
            }
            if (props.isNotEmpty()) ops += WifiOp("/interface/wifi", id, name, props)
        }
        return secOps + ops
    }

    /**
     * Script de tâche planifiée : se désactive, exécute chaque commande de
     * [cmds] dans son propre [:do] (une erreur n'annule que cette commande),
     * journalise puis se supprime.
     */
    fun wifiTaskScript(cmds: List<String>): String {
        // The script finds its own entry by name, so the scheduler job must be named
        // jpc-setup-wifi.
        val self = "[find name=\"jpc-setup-wifi\"]"
        // For cmds ["a","b"] the result is "disable; :do { a } on-error=…; :do { b } on-error=…;
        // :log info …; remove". The job disables itself first so that it does not run again.
        return (
            listOf("/system scheduler disable $self") +
                cmds.map { cmd -> ":do { $cmd } on-error={ :log warning (\"jpc-setup wifi: echec\") }" } +
                listOf(":log info \"jpc-setup: Wi-Fi applique\"", "/system scheduler remove $self")
        ).joinToString("; ")
    }

    /**
     * Applique la configuration demandée via [applySteps]. [onStep] reçoit la
     * progression (0..1) et un libellé. Renvoie la liste des étapes en clair
     * pour le rapport.
     */
    suspend fun apply(
        client: MikrotikClient,
        audit: Audit,
        opt: Options,
        onStep: (Float, String) -> Unit = { _, _ -> },
    ): List<String> {
        val results = applySteps(client, audit, opt, { steps: List<Step> ->
            val total = steps.size.coerceAtLeast(1)
            val finished = steps.count { it.status != StepStatus.PENDING && it.status != StepStatus.RUNNING }
            val current = steps.firstOrNull { it.status == StepStatus.RUNNING }?.title ?: ""
            onStep(finished.toFloat() / total, current)
        })
        // 1f is always sent at the end, whether or not some steps failed.
        onStep(1f, "Terminé")
        return results.map { s ->
            when (s.status) {
                StepStatus.DONE -> "✓ ${s.title}" + if (s.detail.isNotBlank()) " — ${s.detail}" else ""
                // A failed step always gets a dash, even when its detail is blank. SKIPPED steps,
                // and any still PENDING or RUNNING, fall under the bullet branch.
                StepStatus.FAILED -> "✗ ${s.title} — ${s.detail}"
                else -> "• ${s.title}" + if (s.detail.isNotBlank()) " — ${s.detail}" else ""
            }
        }
    }

    /** Sous-réseau /24 de [gateway]. */
    fun subnetOf(gateway: String): String = cidr24(gateway)

    /*
     * Inspects router records, each a map of property names to string values, and turns them into a
     * HotspotReview of proposed changes and warnings without applying anything itself. reviewHotspot
     * runs five checks in a fixed order. The first check may move the single server's interface and
     * records the move in hsIfaces, so the later checks on profiles, Wi-Fi radios and DHCP work on the
     * corrected zone. Each fix names a menu path, an optional record id (null means a new record) and
     * the parameters to set.
     */

    /** Revue complète du portail captif : correctifs + avertissements. */
    data class HotspotReview(
        val fixes: List<HotspotFix>,
        val warnings: List<String>,
        /** Interfaces couvertes par le portail captif. */
        val covered: List<String>,
    )

    /**
     * Analyse l'état du hotspot et du réseau, et propose les correctifs dans l'ordre :
     *  1. serveur hotspot sur la bonne zone (le bridge LAN) ;
     *  2. serveur(s) actif(s) ;
     *  3. profil(s) utilisé(s) : répertoire HTML, méthodes de connexion, adresse du portail ;
     *  4. radios / clients Wi-Fi ajoutés au pont (portail Wi-Fi) ;
     *  5. DHCP et adresse IP sur l'interface.
     */
    fun reviewHotspot(
        lan: String?,
        gatewayIp: String?,
        servers: List<Map<String, String>>,
        profiles: List<Map<String, String>>,
        bridges: List<Map<String, String>>,
        bridgePorts: List<Map<String, String>>,
        addresses: List<Map<String, String>>,
        radios: List<Map<String, String>>,
        dhcpServers: List<Map<String, String>>,
    ): HotspotReview {
        val fixes = mutableListOf<HotspotFix>()
        val warnings = mutableListOf<String>()

        /**
         * With no server at all, the review returns one warning and no fixes, so nothing is
         * created.
         */
        if (servers.isEmpty()) {
            // Absent : on ne crée pas de serveur.
            return HotspotReview(emptyList(), listOf("aucun serveur hotspot"), emptyList())
        }

        /**
         * Keys fall back from id to name to the empty string, so two servers with neither id nor
         * name share one entry.
         */
        val bridgeNames = bridges.mapNotNull { it["name"] }.toSet()
        // Interface effective du portail (locale ou après correction).
        val hsIfaces = servers.associate { (it[".id"] ?: it["name"] ?: "") to (it["interface"] ?: "") }.toMutableMap()

        // 1) serveur sur la bonne zone
        if (lan != null && lan in bridgeNames) {
            // A move is only proposed when exactly one server exists and it is not already on the
            // LAN bridge.
            if (servers.none { it["interface"] == lan } && servers.size == 1) {
                val s = servers.first()
                val oldIface = s["interface"] ?: ""
                val oldHasPorts = bridgePorts.any { it["bridge"] == oldIface }
                // For example, with a server on "ether1" and lan "bridge1", "ether1" is not a
                // bridge, so the server is moved. A server on a bridge that has ports is left
                // alone.
                if (oldIface !in bridgeNames || !oldHasPorts) {
                    // Without an id no fix is emitted and hsIfaces keeps the old interface.
                    s[".id"]?.let { id ->
                        fixes += HotspotFix(
                            "/ip/hotspot", id, mapOf("interface" to lan),
                            "zone déplacée de « $oldIface » vers « $lan »",
                        )
                        hsIfaces[id] = lan
                    }
                }
            }
        }

        // 2) serveur actif
        servers.filter { it["disabled"] == "true" || it["disabled"] == "yes" }.forEach { s ->
            val id = s[".id"] ?: return@forEach
            // Both "true" and "yes" count as disabled here.
            fixes += HotspotFix("/ip/hotspot", id, mapOf("disabled" to "no"),
                "serveur « ${s["name"]} » réactivé")
        }

        /**
         * Computed after step 1 so that a moved server's new interface is already part of the
         * zone.
         */
        val zoneIfaces = hsIfaces.values.filter { it.isNotBlank() }.toSet()

        // 3) profil(s) utilisé(s)
        val usedProfiles = servers.mapNotNull { it["profile"] }.toSet()
        profiles.filter { it["name"] in usedProfiles }.forEach { p ->
            val id = p[".id"] ?: return@forEach
            val params = mutableMapOf<String, String>()

            // Répertoire HTML manquant : on prend « hotspot ».
            if (p["html-directory"].isNullOrBlank()) params["html-directory"] = "hotspot"

            // Connexion par http-chap / http-pap obligatoire, en gardant les méthodes existantes.
            val loginBy = p["login-by"] ?: ""
            // Existing methods are kept after the required ones. For example, "mac,cookie" becomes
            // "http-chap,http-pap,cookie,mac", because distinct drops the second "cookie".
            if (!loginBy.contains("http-chap") && !loginBy.contains("http-pap")) {
                params["login-by"] = (listOf("http-chap", "http-pap", "cookie") +
                    loginBy.split(',').filter { it.isNotBlank() }).distinct().joinToString(",")
            }

            // Passerelle du portail cohérente avec l'IP de la zone.
            val hsAddr = p["hotspot-address"] ?: ""
            if (gatewayIp != null && lan != null && lan in zoneIfaces &&
                hsAddr.isNotBlank() && hsAddr != gatewayIp &&
                addresses.none { it["address"]?.substringBefore('/') == hsAddr && it["interface"] in zoneIfaces }
            ) {
                params["hotspot-address"] = gatewayIp
            }

            // All changes to one profile are bundled into a single fix, and the description lists
            // the labels of the changed keys.
            if (params.isNotEmpty()) {
                fixes += HotspotFix("/ip/hotspot/profile", id, params,
                    "profil « ${p["name"]} » : ${params.keys.joinToString(", ") { keyLabel(it) }}")
            }
        }

        // 4) radios / clients Wi-Fi au pont
        val targetBridge = zoneIfaces.firstOrNull { it in bridgeNames }
        /**
         * Collects radios already on the zone plus those that a proposed fix attaches to it.
         */
        val covered = mutableListOf<String>()
        radios.forEach { r ->
            val name = r["name"] ?: return@forEach
            val port = bridgePorts.firstOrNull { it["interface"] == name }
            // A radio is on the zone if it is a zone interface itself or its bridge port belongs
            // to one.
            val onZone = name in zoneIfaces || port?.get("bridge") in zoneIfaces
            // Order matters: a radio with its own IP address only gets a warning and is never
            // moved onto the bridge.
            when {
                onZone -> covered += name
                addresses.any { it["interface"] == name } ->
                    warnings += "$name a sa propre adresse IP : ses clients ne voient pas le portail"
                targetBridge == null ->
                    warnings += "$name n'est pas couvert par le hotspot (interface du hotspot sans pont)"
                port == null -> {
                    fixes += HotspotFix(
                        "/interface/bridge/port", null,
                        mapOf("bridge" to targetBridge, "interface" to name, "comment" to "jpc-setup"),
                        "$name ajouté au pont $targetBridge (portail)",
                    )
                    covered += name
                }
                // Dynamic ports are created outside this menu, so they only get a warning.
                port["dynamic"] == "true" ->
                    warnings += "$name est rattaché dynamiquement à ${port["bridge"]} " +
                        "(CAPsMAN / Wi-Fi) : réglez son pont dans la configuration Wi-Fi"
                else -> {
                    fixes += HotspotFix("/interface/bridge/port", port[".id"],
                        mapOf("bridge" to targetBridge),
                        "$name déplacé vers $targetBridge (portail)")
                    covered += name
                }
            }
            // This warning is added regardless of coverage and only checks "true".
            if (r["disabled"] == "true") warnings += "radio $name désactivée"
        }

        // 5) DHCP + adresse IP sur la zone
        zoneIfaces.forEach { iface ->
            val hasAddr = addresses.any { it["interface"] == iface }
            if (!hasAddr) warnings += "aucune adresse IP sur $iface"
            val dhcps = dhcpServers.filter { it["interface"] == iface }
            when {
                dhcps.isEmpty() -> warnings += "aucun serveur DHCP sur $iface : les appareils n'obtiennent pas d'adresse"
                // Only the first server is reactivated when all are disabled. If at least one is
                // enabled, nothing happens.
                dhcps.all { it["disabled"] == "true" } -> {
                    // A missing id skips just this interface; its address warning has already been
                    // added.
                    val id = dhcps.first()[".id"] ?: return@forEach
                    fixes += HotspotFix("/ip/dhcp-server", id, mapOf("disabled" to "no"),
                        "DHCP « ${dhcps.first()["name"]} » réactivé")
                }
            }
        }
        return HotspotReview(fixes, warnings, covered)
    }

    /*
     * Reads the router's hotspot, profile, bridge, address, wireless and DHCP-server tables, hands
     * them to reviewHotspot, then writes back the fixes it returns. A separate ping check reports
     * whether the router resolves a host name, returning null when unsure.
     */

    /**
     * Lee el estado del hotspot, lo evalúa y —si [apply]— corrige en el router lo que esté mal.
     * Devuelve una [HotspotReview] con lo encontrado y lo que se arregló.
     */
    suspend fun repairHotspot(
        client: MikrotikClient,
        lan: String?,
        gatewayIp: String?,
        apply: Boolean = true,
    ): HotspotReview {
        // Every table is read before any fix is written, so the review judges the router as it
        // stood before repair.
        val hotspot   = fetchTable(client, "/ip/hotspot")
        val profiles  = fetchTable(client, "/ip/hotspot/profile")
        val bridges   = fetchTable(client, "/interface/bridge")
        val bPorts    = fetchTable(client, "/interface/bridge/port")
        val addrs     = fetchTable(client, "/ip/address")
        val wireless1 = fetchTable(client, "/interface/wireless")
        val wireless2 = fetchTable(client, "/interface/wifi")
        val servers   = fetchTable(client, "/ip/dhcp-server")
        // Both wireless listings are concatenated, so reviewHotspot receives interfaces from
        // either path together.
        val ifaces    = wireless1 + wireless2

        val review = reviewHotspot(lan, gatewayIp, hotspot, profiles, bridges, bPorts, addrs, ifaces, servers)
        if (!apply) return review
        // Fixes run in review order: a null id adds a row, otherwise that row is set. getOrThrow
        // stops at the first failure, leaving earlier fixes applied.
        for (f in review.fixes) {
            if (f.id == null) client.addRow(f.path, f.params).getOrThrow()
            else client.setRow(f.path, f.id, f.params).getOrThrow()
        }
        return review
    }

    /**
     * Confirma si el router resuelve nombres (vía su DNS) haciendo un ping al [host].
     * Devuelve null cuando no se puede saber.
     */
    suspend fun dnsResolves(client: MikrotikClient, host: String = "cloudflare.com"): Boolean? {
        val res = client.ping(host, 2)
        // Cancellation is rethrown so it never becomes false or null.
        res.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return res.fold(
            onSuccess = { if ((it ?: 0) > 0) true else null },
            onFailure = { e ->
                val msg = e.message.orEmpty().lowercase()
                if (msg.contains("resolv") || msg.contains("dns") || msg.contains("could not")) false else null
            },
        )
    }

    /*
     * Repairs a RouterOS router's DNS and sets the hotspot portal domain through a MikrotikClient,
     * each function reading current rows first and then writing changes by row id. Each returns a
     * readable summary, and failed required writes are rethrown through getOrThrow.
     */

    // DNS : fixe les serveurs (préférés puis existants valides), active
    // `allow-remote-requests`, désactive DoH et les règles output bloquant le port 53.
    suspend fun repairDns(client: MikrotikClient, preferred: String = "1.1.1.1,8.8.8.8"): String {
        val notes = mutableListOf<String>()
        val d = client.read("/ip/dns").firstOrNull().orEmpty()
        // Existing servers may be separated by commas or spaces, and entries failing isValidIp are
        // dropped.
        val existing = (d["servers"] ?: "").split(',', ' ').map { it.trim() }.filter { isValidIp(it) }
        val merged = (preferred.split(',').map { it.trim() }.filter { isValidIp(it) } + existing)
            .distinct().joinToString(",")
        val fields = mutableMapOf("servers" to merged, "allow-remote-requests" to "yes")
        if ((d["use-doh-server"] ?: "").isNotBlank()) {
            // An empty value clears the DoH server.
            fields["use-doh-server"] = ""
            notes += "DoH désactivé"
        }
        // Without a row id, the global set command is used instead.
        val id = d[".id"]
        (if (id != null) client.setRow("/ip/dns", id, fields)
        else client.runCommand("/ip/dns/set", fields)).getOrThrow()
        notes += "serveurs DNS $merged"
        // A failed cache flush is ignored.
        runCatching { client.runCommand("/ip/dns/cache/flush", emptyMap()) }
        // Désactive les règles pare-feu output qui bloquent le port 53.
        client.read("/ip/firewall/filter")
            .filter { it["chain"] == "output" && it["disabled"] != "true" && it["action"] in setOf("drop", "reject") &&
                ("53" in (it["dst-port"] ?: "").split(',') || "53" in (it["port"] ?: "").split(',')) }
            .forEach {
                // Rules without an id are skipped.
                val rid = it[".id"] ?: return@forEach
                client.setRow("/ip/firewall/filter", rid, mapOf("disabled" to "yes")).getOrThrow()
                notes += "règle pare-feu bloquant le DNS désactivée"
            }
        return notes.joinToString(" · ")
    }

    // ───── Adresse du portail (nom de domaine) ─────

    fun validPortalDomain(v: String) = v.trim().lowercase().matches(
        Regex("^(?=.{3,63}$)[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$"))

    // Définit le nom de domaine (dns-name) des profils utilisés par les hotspots.
    suspend fun setPortalDomain(client: MikrotikClient, domain: String): String {
        val d = domain.trim().lowercase()
        // The pattern needs 3 to 63 characters and at least one dot, so "wifi.zone" passes and
        // "wifi" fails.
        require(validPortalDomain(d)) { "Adresse du portail invalide : $d (ex. wifi.zone)" }
        // Only profiles used by some hotspot server are changed.
        val profs = client.read("/ip/hotspot").mapNotNull { it["profile"] }.toSet()
            .let { names -> client.read("/ip/hotspot/profile").filter { it["name"] in names } }
        require(profs.isNotEmpty()) { "aucun hotspot installé" }
        // Profiles without an id are skipped, and a failed write stops the loop.
        profs.forEach { p -> p[".id"]?.let { client.setRow("/ip/hotspot/profile", it, mapOf("dns-name" to d)).getOrThrow() } }
        return "adresse du portail : http://$d"
    }

    /*
     * Runs router setup steps one at a time and keeps each step's status in one shared mutable list,
     * sending a fresh snapshot to a callback after every change. applyStepsRun wraps a step's block:
     * it marks the step running, then done, skipped or failed. After a lost link it tries the step
     * once more, but only if a reconnect callback succeeds. If the router does not come back, a shared
     * flag makes all later steps fail without running. applyProgress turns the snapshots into a
     * finished fraction and the title of the running step. Small helpers size address pools, read the
     * first firewall rule id and label hotspot settings, and Audit holds the result of inspecting the
     * device.
     */

    // Taille d'une plage d'adresses « début-fin » (0 si illisible).
    private fun poolSize(range: String): Long {
        val parts = range.split('-')
        if (parts.size != 2) return 0
        fun n(ip: String): Long =
            ip.split('.').fold(0L) { acc, s -> acc * 256 + s.toLong() }
        return try { n(parts[1].trim()) - n(parts[0].trim()) + 1 } catch (_: Exception) { 0 }
    }

    /**
     * An unknown id changes nothing and sends no snapshot; detail defaults to empty, so each
     * status change also clears the previous detail.
     */
    private fun applyStepsSet(steps: MutableList<Step>, onStep: (List<Step>) -> Unit, id: String, status: StepStatus, detail: String = "") {
        val i = steps.indexOfFirst { it.id == id }
        if (i >= 0) { steps[i] = steps[i].copy(status = status, detail = detail); onStep(steps.toList()) }
    }

    // Exécute une étape (si elle existe et est sélectionnée) avec UNE nouvelle tentative si la
    // liaison tombe. Routeur qui ne revient pas → l'étape échoue et les suivantes ne sont plus exécutées.
    // Un bloc qui renvoie null signale une étape « Déjà en place ».
    private suspend fun applyStepsRun(
        steps: MutableList<Step>,
        applySet: Set<String>?,
        linkDown: Ref.BooleanRef,
        onEnsureLink: (suspend () -> Boolean)?,
        onStep: (List<Step>) -> Unit,
        id: String,
        block: suspend () -> String?
    ) {
        // Steps missing from the list or left out of a non-null applySet are ignored silently and
        // keep their current status.
        if (steps.none { it.id == id }) return
        if (applySet != null && id !in applySet) return
        // linkDown is shared by every call in one run, so once an earlier step gave up on the
        // router, later steps are marked failed without running.
        if (linkDown.element) {
            applyStepsSet(steps, onStep, id, StepStatus.FAILED, "Non exécutée : routeur injoignable (relancez quand il répond)"); return
        }
        // Étape en cours.
        applyStepsSet(steps, onStep, id, StepStatus.RUNNING)
        // There are at most two attempts, and the second one is reached only through return@repeat
        // after a successful reconnect.
        repeat(2) { attempt ->
            try {
                // Cancellation is rethrown before the generic catch, so stopping the coroutine is
                // never recorded as a failed step.
                val d = block()
                if (d == null) applyStepsSet(steps, onStep, id, StepStatus.SKIPPED, "Déjà en place")
                else applyStepsSet(steps, onStep, id, StepStatus.DONE, d)
                return
            } catch (e: CancellationException) { throw e }
            catch (e: Skip) { applyStepsSet(steps, onStep, id, StepStatus.SKIPPED, e.message ?: ""); return }
            catch (e: Throwable) {
                // The retry happens only for a link-loss error on the first attempt and only when
                // a reconnect callback exists; any other error fails the step at once.
                if (isLinkLoss(e) && attempt == 0 && onEnsureLink != null) {
                    applyStepsSet(steps, onStep, id, StepStatus.RUNNING, "Liaison coupée : attente du routeur…")
                    if (onEnsureLink()) return@repeat  // reconnecté → nouvelle tentative
                    linkDown.element = true            // ne revient pas → les étapes suivantes ne sont plus exécutées
                }
                // When the exception has no message, the detail falls back to the exception's
                // class name.
                applyStepsSet(steps, onStep, id, StepStatus.FAILED, e.message ?: e::class.simpleName ?: "")
                return
            }
        }
    }

    // Progression : part des étapes terminées et titre de l'étape en cours.
    private fun applyProgress(onStep: (Float, String) -> Unit): (List<Step>) -> Unit = { steps ->
        val done = steps.count { it.status != StepStatus.PENDING && it.status != StepStatus.RUNNING }
        onStep(done.toFloat() / steps.size.coerceAtLeast(1), steps.firstOrNull { it.status == StepStatus.RUNNING }?.title ?: "…")
    }

    // .id de la première règle du pare-feu (null si aucune ou en cas d'échec de lecture).
    private suspend fun optimizeThroughputFirst(client: MikrotikClient): String? {
        // A failed read becomes an empty list, so a read error and an empty filter table both
        // return null.
        val rules = client.listTable("/ip/firewall/filter").getOrNull().orEmpty()
        return rules.firstOrNull()?.get(".id")
    }

    /**
     * Any key other than the two listed gets the portal-address label.
     */
    private fun keyLabel(v: String): CharSequence = when (v) {
        "html-directory" -> "dossier des pages"
        "login-by" -> "connexion par code"
        else -> "adresse du portail"
    }

    private suspend fun fetchTable(client: MikrotikClient, p: String): List<Map<String, String>> =
        client.read(p)

    /** Étape ignorée volontairement, avec sa raison. */
    internal class Skip(reason: String) : Exception(reason)

    /*
     * Holds a router audit snapshot: versions, interfaces, DNS, hotspot and service settings, plus a
     * list of checks that the derived properties summarize. Every derived property rereads checks on
     * each access, so nothing is cached.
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

    /*
     * Defines the settings for a router setup run: an immutable
     * Options value whose every field has a default, so callers set only what differs, by named
     * arguments or copy. Two enums choose the WAN and Wi-Fi security modes.
     */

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

    /*
     * Groups the value types for automatic router setup: port descriptions with derived kind labels,
     * status enums for setup areas and steps, and Wi-Fi edits that render as a set command.
     */

    /**
     * A router port. [comment] is the port's comment, empty by default.
     */
    data class PortInfo(
        val name: String,
        val type: String,
        val running: Boolean,
        val disabled: Boolean,
        val bridge: String?,
        val hasIp: Boolean,
        val isWan: Boolean,
        val comment: String = "",
    ) {
        /**
         * Both "wlan" and "wifi" count as wireless, compared case-sensitively.
         */
        val isWireless get() = type == "wlan" || type == "wifi"
        /**
         * Order matters: wireless wins first, then a case-insensitive "sfp" name prefix, so an
         * "sfp1" port of type "ether" is labelled SFP; anything else shows its raw type.
         */
        val kindLabel get() = when {
            isWireless -> "Wi-Fi"
            name.startsWith("sfp", true) -> "SFP"
            type == "ether" -> "Ethernet"
            else -> type
        }
    }

    // ──────────────────────────────────────────────────────────────────────────── State + policy

    /** Traffic-light state for one setup area. */
    enum class State { OK, TODO, BLOCKED, INFO }

    data class Step(
        val id: String,
        val title: String,
        val status: StepStatus = StepStatus.PENDING,
        val detail: String = "",
    )

    data class WifiOp(val path: String, val id: String, val name: String, val params: Map<String, String>) {

        /** `set` command for the interface found by [name], with [params] as `key=value` pairs. */
        fun script(): String {
            // Outer slashes are trimmed and inner ones become spaces, so "/interface/wifi/" gives
            // "/interface wifi".
            val cmd = "/" + path.trim('/').replace('/', ' ')
            val sel = "[find name=${rosString(name)}]"
            // Keys are written as given, while the name and each value pass through rosString;
            // empty params leave a trailing space.
            return "$cmd set $sel " + params.entries.joinToString(" ") { (k, v) -> "$k=${rosString(v)}" }
        }
    }
}
