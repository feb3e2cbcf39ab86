/*
 * Builds the RouterOS script that rebuilds a router after a configuration reset, reads back its
 * result, and finds router ports over the API. pickLanGateway picks a LAN gateway before script
 * turns a Plan into .rsc text. resetCommand wraps the uploaded path into the reset command, and
 * after the reboot the device writes its outcome into a script whose source parseDone splits into
 * a map. locateInternetPort and portOf query live tables through fetchTable, which turns any
 * failed read into an empty list, so each lookup ends in null rather than an exception. The object
 * keeps no mutable state; every method works only from its arguments and the tables it reads.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

/**
 * Reconstruction d'un MikroTik après une remise à zéro (repartir de zéro).
 *
 * La remise à zéro (sans configuration par défaut) lance un script .rsc qui détecte, si
 * besoin, le port Internet par DHCP puis reconstitue la WAN, le bridge LAN, le Wi-Fi, le
 * DHCP, le DNS et le NAT. Le résultat est écrit dans le script [DONE_SCRIPT].
 */
object FreshStart {

    /** Nom du fichier .rsc du script de reconstruction. */
    const val SCRIPT_FILE = "jpc-fresh.rsc"
    /** Nom du script terminal qui contient le résultat. */
    const val DONE_SCRIPT = "jpc-fresh-done"
    /** Nom du script de remise à zéro. */
    const val RESET_SCRIPT = "jpc-fresh-reset"
    /** Nom du bridge LAN. */
    const val BRIDGE = "bridge-lan"

    /** Type de WAN. */
    enum class Wan { AUTO_DHCP, DHCP, STATIC, PPPOE }

    /**
     * Tout ce qui conditionne la reconstruction. `wanPort` vide = port WAN auto-détecté au
     * démarrage (modes DHCP).
     */
    data class Plan(
        val identity: String,
        val timezone: String,
        val wanPort: String = "",
        val wan: Wan = Wan.AUTO_DHCP,
        val wanAddress: String = "",
        val wanGateway: String = "",
        val pppoeUser: String = "",
        val pppoePassword: String = "",
        val lanGateway: String,
        val dnsServers: String = "1.1.1.1,8.8.8.8",
        val ssid: String = "",
        val wifiPassword: String = "",
        /** Ports à laisser hors du bridge (et hors de la détection de la WAN). */
        val excluded: Set<String> = emptySet()
    )

    /** Échappement de guillemets pour une valeur de script RouterOS. */
    private fun quoteForScript(v: String): String =
        "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""

    /**
     * Choisit une passerelle LAN dont le /24 ne chevauche aucun des réseaux de `avoid`
     * (ex. 192.168.88.0/24). On essaie `wanted`, puis quelques /24 de repli ; à défaut,
     * 10.5.50.1.
     */
    fun pickLanGateway(wanted: String, avoid: Collection<String>): String {
        val busy = avoid.map { it.substringBefore('/') }.filter { RouterAutoSetup.isValidIp(it) }
            .map { it.substringBeforeLast('.') }.toSet()
        // The requested gateway is tried first, then the fallbacks in order. An invalid wanted is
        // filtered out, and a wanted equal to a fallback does no harm because firstOrNull stops at
        // the first match.
        val ordered = (listOf(wanted) + listOf("10.5.50.1", "10.10.10.1", "192.168.50.1", "172.16.20.1"))
            .filter { RouterAutoSetup.isValidIp(it) }
        return ordered.firstOrNull { networkPrefix(it) !in busy } ?: "10.5.50.1"
    }

    /** Commande qui déclenche la remise à zéro puis exécute le script `path`. */
    fun resetCommand(path: String): String =
        "/system reset-configuration no-defaults=yes skip-backup=yes keep-users=yes " +
            "run-after-reset=\"$path\""

    /**
     * Script .rsc exécuté après la remise à zéro. `api` et `winbox` sont réactivés pour
     * garder l'accès de gestion.
     *
     * En mode DHCP, si `$wan` est vide à l'exécution, un DHCP-client est posé sur chaque port
     * ether actif hors exclusion ; le premier port qui obtient un bail devient la WAN et les
     * autres sondes sont retirées. Les autres ports ether rejoignent le bridge LAN.
     */
    fun script(p: Plan): String {
        // This check throws IllegalArgumentException before any text is built, because the gateway
        // feeds the pool, the /24 network and the bridge address.
        require(RouterAutoSetup.isValidIp(p.lanGateway)) { "adresse du réseau local invalide : ${p.lanGateway}" }
        val (poolStart, poolEnd) = RouterAutoSetup.defaultPool(p.lanGateway)
        val lanNet = p.lanGateway.substringBeforeLast('.') + ".0/24"
        val lanIf = BRIDGE
        // Servers may be separated by commas or spaces. Blank pieces from doubled separators and
        // invalid entries are dropped, and the default pair is used only when nothing survives.
        val dns = p.dnsServers.split(',', ' ')
            .map { it.trim() }.filter { RouterAutoSetup.isValidIp(it) }.joinToString(",").ifBlank { "1.1.1.1,8.8.8.8" }
        // Ports exclus, bornés par des virgules pour une recherche :find sur le nom exact.
        val excluded = ",${p.excluded.joinToString(",")},"

        val sb = StringBuilder()
        sb.appendLine("# Acme Setup — reconstruction après remise à zéro (repartir de zéro)")
        sb.appendLine("# Généré automatiquement. Journal : /log print where message~\"jpc-fresh\"")
        // The script pauses 12 seconds before any configuration command runs. It then logs a start
        // marker that the header line tells you to filter on.
        sb.appendLine(":delay 12s")
        sb.appendLine(":log info \"jpc-fresh: debut\"")
        // Every user value enters the script through quoteForScript, which escapes backslashes,
        // double quotes and dollar signs so a value cannot end the string or expand a RouterOS
        // variable. An empty exclusion set yields ",,", which never contains ",name,", so no port
        // is skipped.
        sb.appendLine(":local wan ${quoteForScript(p.wanPort)}")
        sb.appendLine(":local excluded ${quoteForScript(excluded)}")
        sb.appendLine(":local lanIp ${quoteForScript(p.lanGateway)}")

        // --- Base : identité, fuseau horaire, services de gestion ---
        sb.appendLine(":do { /system identity set name=${quoteForScript(p.identity.ifBlank { "Routeur" })} } on-error={}")
        // Without a timezone, the clock line is left out of the script entirely.
        if (p.timezone.isNotBlank()) {
            sb.appendLine(":do { /system clock set time-zone-name=${quoteForScript(p.timezone)} } on-error={}")
        }
        // The empty address list leaves the service reachable from any source. Wrapping the line
        // in :do with on-error means a failure here does not abort the rest of the rebuild.
        sb.appendLine(":do { /ip service set [find name=\"api\"] disabled=no address=\"\" } on-error={}")
        sb.appendLine(":do { /ip service set [find name=\"winbox\"] disabled=no address=\"\" } on-error={}")
        // Attente (20 s max) qu'au moins un port ether soit actif.
        sb.appendLine(":local t 0")
        // The loop polls once per second and exits as soon as one running ether port exists or
        // after 20 ticks. The counter t is reused later by the DHCP probe.
        sb.appendLine(":while (([:len [/interface find where type=\"ether\" && running]] = 0) && (\$t < 20)) do={ :delay 1s; :set t (\$t + 1) }")

        // --- WAN ---
        when (p.wan) {
            // Both DHCP modes emit the same text. Which path runs is decided on the router by
            // whether $wan is empty.
            Wan.AUTO_DHCP, Wan.DHCP -> {
                // Port WAN inconnu : une sonde DHCP par port actif non exclu, 40 s max pour un bail.
                sb.appendLine(":if (\$wan = \"\") do={")
                sb.appendLine("  :foreach i in=[/interface find where type=\"ether\" && running] do={")
                sb.appendLine("    :local n [/interface get \$i name]")
                // A port is probed only when ",name," is absent from the exclusion string. Errors
                // from the add are swallowed, so one failing port does not stop probes on the
                // others.
                sb.appendLine("    :if ([:len [:find \$excluded (\",\" . \$n . \",\")]] = 0) do={ :do { /ip dhcp-client add interface=\$n disabled=no add-default-route=yes use-peer-dns=yes comment=\"jpc-probe\" } on-error={} }")
                sb.appendLine("  }")
                sb.appendLine("  :set t 0")
                // This second wait runs up to 40 one-second ticks and ends early once any probe
                // reports bound. If none binds, wan stays empty.
                sb.appendLine("  :while ((\$wan = \"\") && (\$t < 40)) do={")
                sb.appendLine("    :delay 1s; :set t (\$t + 1)")
                // When several probes are bound in the same tick, the first one returned by find
                // wins, because the inner check on $wan stops later ones.
                sb.appendLine("    :foreach c in=[/ip dhcp-client find where comment=\"jpc-probe\" && status=\"bound\"] do={ :if (\$wan = \"\") do={ :set wan [/ip dhcp-client get \$c interface] } }")
                sb.appendLine("  }")
                // Les sondes perdantes sont retirées, la gagnante devient le client WAN.
                sb.appendLine("  :foreach c in=[/ip dhcp-client find where comment=\"jpc-probe\"] do={ :if ([/ip dhcp-client get \$c interface] != \$wan) do={ /ip dhcp-client remove \$c } else={ /ip dhcp-client set \$c comment=\"jpc WAN\" } }")
                // When wanPort is known, probing is skipped and a single DHCP client is added on
                // that port.
                sb.appendLine("} else={")
                sb.appendLine("  /ip dhcp-client add interface=\$wan disabled=no add-default-route=yes use-peer-dns=yes comment=\"jpc WAN\"")
                sb.appendLine("}")
            }
            // Adresse statique : /24 par défaut si aucun masque n'est donné.
            Wan.STATIC -> {
                val address = p.wanAddress.trim().let { if ('/' in it) it else "$it/24" }
                sb.appendLine("/ip address add address=${quoteForScript(address)} interface=\$wan comment=\"jpc WAN\"")
                sb.appendLine("/ip route add dst-address=0.0.0.0/0 gateway=${quoteForScript(p.wanGateway.trim())} comment=\"jpc WAN\"")
            }
            // PPPoE creates an interface named pppoe-out on the WAN port. The user name is
            // trimmed, but the password is passed as typed and is only escaped.
            Wan.PPPOE -> sb.appendLine(
                "/interface pppoe-client add name=pppoe-out interface=\$wan " +
                    "user=${quoteForScript(p.pppoeUser.trim())} password=${quoteForScript(p.pppoePassword)} " +
                    "add-default-route=yes use-peer-dns=yes disabled=no comment=\"jpc WAN\""
            )
        }

        // --- Interface de sortie (NAT) : pppoe-out en PPPoE, sinon le port WAN ---
        sb.appendLine(":local out \$wan")
        // NAT and the WAN interface list must target the PPPoE interface rather than the physical
        // port, so out is switched to that name.
        if (p.wan == Wan.PPPOE) sb.appendLine(":set out \"pppoe-out\"")

        // --- Bridge LAN avec tous les ports ether hors WAN et hors exclusion ---
        sb.appendLine("/interface bridge add name=$lanIf comment=\"jpc LAN\"")
        // first records the first port added to the bridge so that its MAC can be pinned. It stays
        // empty when no port qualifies, and then auto-mac is left unchanged.
        sb.appendLine(":local first \"\"")
        // Unlike the probe loop, this loop does not require running, so ether ports without a link
        // also join the bridge.
        sb.appendLine(":foreach i in=[/interface find where type=\"ether\"] do={")
        sb.appendLine("  :local n [/interface get \$i name]")
        // The WAN port is left out by name. With an empty wan, every non-excluded ether port joins
        // the bridge.
        sb.appendLine("  :if ((\$n != \$wan) && ([:len [:find \$excluded (\",\" . \$n . \",\")]] = 0)) do={")
        sb.appendLine("    /interface bridge port add bridge=$lanIf interface=\$n comment=\"jpc\"")
        sb.appendLine("    :if (\$first = \"\") do={ :set first \$n }")
        sb.appendLine("  }")
        sb.appendLine("}")
        // Le bridge prend l'adresse MAC fixe du premier port LAN.
        sb.appendLine(":if (\$first != \"\") do={ /interface bridge set [find name=\"$lanIf\"] auto-mac=no admin-mac=[/interface get [find name=\$first] mac-address] }")

        // --- Wi-Fi : paquet `wifi` (v7) puis `wireless` (v6), chacun tenté via :parse ---
        val ssidVal = p.ssid.ifBlank { p.identity.ifBlank { "WiFi" } }.take(32)
        // ssidVal falls back from ssid to identity to "WiFi" and is cut to 32 characters before
        // quoting.
        val wifiV7 = StringBuilder()
            .append("/interface wifi set [find] disabled=no configuration.mode=ap configuration.ssid=").append(quoteForScript(ssidVal))
        // Security settings are written only for passwords of 8 characters or more. Shorter
        // passwords leave security settings untouched.
        if (p.wifiPassword.length >= 8) {
            wifiV7.append(" security.authentication-types=wpa2-psk,wpa3-psk security.passphrase=").append(quoteForScript(p.wifiPassword))
        }
        // Wireless interfaces are bridged in the same parsed block that enables them, so any
        // failing command ends the whole block at once.
        wifiV7.append("; :foreach w in=[/interface wifi find] do={ /interface bridge port add bridge=$lanIf interface=[/interface wifi get \$w name] comment=\"jpc\" }")
        val wifiV6 = StringBuilder()
        if (p.wifiPassword.length >= 8) {
            wifiV6.append("/interface wireless security-profiles set [find default=yes] mode=dynamic-keys authentication-types=wpa2-psk wpa2-pre-shared-key=").append(quoteForScript(p.wifiPassword)).append("; ")
        }
        wifiV6.append("/interface wireless set [find] disabled=no mode=ap-bridge ssid=").append(quoteForScript(ssidVal))
        wifiV6.append("; :foreach w in=[/interface wireless find] do={ /interface bridge port add bridge=$lanIf interface=[/interface wireless get \$w name] comment=\"jpc\" }")
        // Each variant is compiled with :parse at run time, so a command from an absent package
        // fails inside on-error instead of rejecting the whole script. Values inside the block are
        // quoted once there and once again here, and the escaping nests correctly.
        sb.appendLine(":do { :local f [:parse ${quoteForScript(wifiV7.toString())}]; \$f } on-error={ :log warning \"jpc-fresh: wifi (v7) non configure\" }")
        // The v6 attempt has an empty handler, so only a v7 failure is logged.
        sb.appendLine(":do { :local f [:parse ${quoteForScript(wifiV6.toString())}]; \$f } on-error={}")

        // --- Adressage LAN + DHCP ---
        sb.appendLine("/ip address add address=\"${p.lanGateway}/24\" interface=$lanIf comment=\"jpc LAN\"")
        // The pool range comes from RouterAutoSetup.defaultPool for the gateway and is written as
        // start-end.
        sb.appendLine("/ip pool add name=pool-lan ranges=\"$poolStart-$poolEnd\"")
        sb.appendLine("/ip dhcp-server add name=dhcp-lan interface=$lanIf address-pool=pool-lan lease-time=1h disabled=no")
        // DHCP clients get the router itself as their DNS server. allow-remote-requests on the
        // next line lets the router answer them using the upstream servers in dns.
        sb.appendLine("/ip dhcp-server network add address=\"$lanNet\" gateway=\"${p.lanGateway}\" dns-server=\"${p.lanGateway}\"")
        sb.appendLine("/ip dns set servers=\"$dns\" allow-remote-requests=yes")

        // --- NAT sur l'interface de sortie ---
        sb.appendLine(":if (\$out != \"\") do={ /ip firewall nat add chain=srcnat out-interface=\$out action=masquerade comment=\"jpc NAT\" }")

        // --- Listes WAN/LAN ---
        sb.appendLine(":do { /interface list add name=jpc-wan; /interface list add name=jpc-lan } on-error={}")
        // Both list additions sit in one :do block, so if the first add fails the second is
        // skipped. Member additions are guarded separately.
        sb.appendLine(":do { /interface list member add list=jpc-lan interface=$lanIf } on-error={}")
        // The WAN member is out, so in PPPoE mode it is pppoe-out. It is skipped when no WAN port
        // was found.
        sb.appendLine(":if (\$wan != \"\") do={ :do { /interface list member add list=jpc-wan interface=\$out } on-error={} }")

        // --- Résultat, lu ensuite par parseDone ---
        sb.appendLine(":local res (\"wan=\" . \$wan . \";out=\" . \$out . \";lan=\" . \$lanIp)")
        sb.appendLine("/system script add name=\"$DONE_SCRIPT\" source=(\"# \" . \$res) comment=\"jpc-fresh\"")
        sb.appendLine(":log info (\"jpc-fresh: termine \" . \$res)")
        return sb.toString()
    }

    /** Décode la source du script de résultat, format `# wan=ether3;out=pppoe-out;lan=10.5.50.1`. */
    fun parseDone(source: String): Map<String, String> =
        source.removePrefix("#").trim().split(';').mapNotNull { kv ->
            val parts = kv.split('=', limit = 2)
            // Pieces without "=" are dropped, and only the first "=" splits, so a value may
            // contain more. A repeated key keeps its last value through toMap, and an empty source
            // gives an empty map.
            if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
        }.toMap()

    /**
     * Le port Internet du routeur, avec une explication.
     *
     * Si le client DHCP lié (ou la route par défaut active) est directement sur un port ether,
     * c'est ce port. Sinon on suit la passerelle : ARP \u2192 adresse MAC \u2192 table des hôtes du
     * pont \u2192 port. `null` si rien ne permet de conclure.
     */
    suspend fun locateInternetPort(client: MikrotikClient): Pair<String, String>? {
        // Each table read falls back to an empty list, so a failed read only narrows which case
        // can succeed.
        val iface = fetchTable(client, "/interface")
        // Only the first bound DHCP client is considered.
        val dhcp = fetchTable(client, "/ip/dhcp-client").firstOrNull { it["status"] == "bound" }
        val defaultRoute = fetchTable(client, "/ip/route")
            .firstOrNull { it["dst-address"] == "0.0.0.0/0" && (it["active"] == "true" || it["active"] == "yes") }
        // The gateway comes from the bound DHCP client, or else from the default route with any
        // %interface suffix removed. Either value must pass isValidIp.
        val gateway = (dhcp?.get("gateway")?.takeIf { RouterAutoSetup.isValidIp(it) }
            ?: defaultRoute?.get("gateway")?.substringBefore('%')?.takeIf { RouterAutoSetup.isValidIp(it) })
        val interfaceName = dhcp?.get("interface")
            ?: defaultRoute?.get("immediate-gw")?.substringAfter('%', "")?.takeIf { it.isNotBlank() }

        // Cas 1 — Internet directement sur un port ether.
        if (interfaceName != null && interfaceType(iface, interfaceName) == "ether") {
            return interfaceName to "client Internet directement sur $interfaceName"
        }
        // Cas 2 — passerelle \u2192 ARP \u2192 MAC \u2192 pont \u2192 port.
        gateway ?: return null
        // Case 2 needs the gateway to appear in ARP with a non-blank MAC. Each missing link in the
        // chain returns null.
        val arp = fetchTable(client, "/ip/arp")
        val gatewayMac = arp.firstOrNull { it["address"] == gateway }
            ?.get("mac-address")?.takeIf { it.isNotBlank() } ?: return null
        val host = fetchTable(client, "/interface/bridge/host")
            .firstOrNull { it["mac-address"].equals(gatewayMac, ignoreCase = true) } ?: return null
        // A host row may name its port as on-interface or as interface; the first non-null,
        // non-blank value is used.
        val box = (host["on-interface"] ?: host["interface"])?.takeIf { it.isNotBlank() } ?: return null
        // A host seen on a bridge itself gives no physical port, so null is returned.
        if (interfaceType(iface, box) == "bridge") return null
        // The suffix is added only when an interface name was found, and it then names that
        // interface as the bridge passed through.
        val via = interfaceName?.let { " \u00e0 travers le pont $it" }.orEmpty()
        return box to "passerelle $gateway ($gatewayMac) vue sur $box$via"
    }

    /**
     * Port du routeur où est branché le PC.
     *
     *  - MAC du PC (ou, à défaut, MAC retrouvée par son IP dans l'ARP) \u2192 table des hôtes du
     *    pont \u2192 son port.
     *  - En repli, l'interface de l'entrée ARP de cette MAC. `null` si la MAC est inconnue.
     */
    suspend fun portOf(client: MikrotikClient, pcMac: String?, pcIp: String?): String? {
        // A blank MAC counts as missing, so the PC's IP can be looked up in ARP instead. When both
        // are null, the result is null.
        var mac = pcMac?.takeIf { it.isNotBlank() }
        if (mac == null && pcIp != null) {
            mac = fetchTable(client, "/ip/arp").firstOrNull { it["address"] == pcIp }?.get("mac-address")
        }
        if (mac == null) return null
        // Table des hôtes du pont, puis, en repli, l'ARP.
        val host = fetchTable(client, "/interface/bridge/host")
            .firstOrNull { it["mac-address"].equals(mac, ignoreCase = true) }
        // The inner return exits portOf with the bridge port when one is found. A blank port falls
        // through to the ARP lookup.
        host?.let { h -> (h["on-interface"] ?: h["interface"])?.takeIf { it.isNotBlank() }?.let { return it } }
        // The ARP fallback reports the interface holding the entry, which may be a bridge rather
        // than a physical port.
        return fetchTable(client, "/ip/arp")
            .firstOrNull { it["mac-address"].equals(mac, ignoreCase = true) }?.get("interface")
    }

    /** Préfixe /24 ([a.b.c]) d'une adresse, pour comparer deux gammes. */
    private fun networkPrefix(ip: String): String = ip.substringBefore('/').substringBeforeLast('.')

    /** Lignes d'une table RouterOS, liste vide en cas d'échec. */
    private suspend fun fetchTable(client: MikrotikClient, path: String): List<Map<String, String>> =
        client.listTable(path).getOrElse { emptyList() }

    /**
     * Returns the type column of the first row with that name, or null when no row matches. Null
     * never equals "ether" or "bridge", so the callers' checks fail.
     */
    private fun interfaceType(rows: List<Map<String, String>>, name: String): String? =
        rows.firstOrNull { it["name"] == name }?.get("type")
}
