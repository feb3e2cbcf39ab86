/*
 * Inspects router records, each a map of property names to string values, and turns them into a
 * HotspotReview of proposed changes and warnings without applying anything itself. reviewHotspot
 * runs five checks in a fixed order. The first check may move the single server's interface and
 * records the move in hsIfaces, so the later checks on profiles, Wi-Fi radios and DHCP work on the
 * corrected zone. Each fix names a menu path, an optional record id (null means a new record) and
 * the parameters to set.
 */
package com.obtelin.ticket.data.setup

class RouterAutoSetup(
    private val api: MikrotikApi,
    private val aiClient: OllamaClient = OllamaClient(),
) {

    /** Un correctif applicable au portail captif. */
    data class HotspotFix(
        val path: String,
        val id: String?,
        val params: Map<String, String>,
        val description: String,
    )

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

}
