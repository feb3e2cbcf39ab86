/*
 * Adds hotspot bypass bindings for the addresses that configuratorAddresses returns, and builds
 * the ordered list of setup steps. bypassConfigurator reads the ARP table and the existing
 * bindings once, before its loop, then resolves each address to a MAC and adds a binding only when
 * none exists.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

class RouterAutoSetup {

    /**
     * Rend les appareils d'administration « contournés » au niveau du hotspot (pas de page
     * de connexion), mais SEULEMENT s'ils ne sont pas déjà liés — on ne touche pas à un appareil déjà bypassed.
     *
     * @return nombre d'entrées ajoutées
     */
    suspend fun bypassConfigurator(client: MikrotikClient): Int {
        val addrs = configuratorAddresses(client)
        if (addrs.isEmpty()) return 0
        val arp = read(client, "/ip/arp")
        val bindings = read(client, "/ip/hotspot/ip-binding")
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
            client.addRow("/ip/hotspot/ip-binding", mapOf(
                "mac-address" to mac,
                "type" to "bypassed",
                "comment" to "jpc-setup appareil d'administration ($addr)",
            ))
            // Counts only rows whose addRow call returned.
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
}
