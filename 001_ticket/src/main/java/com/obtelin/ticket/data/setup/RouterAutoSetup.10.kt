/*
 * Repairs a RouterOS router's DNS and sets the hotspot portal domain through a MikrotikClient,
 * each function reading current rows first and then writing changes by row id. Each returns a
 * readable summary, and failed required writes are rethrown through getOrThrow.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

object RouterAutoSetup {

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
                client.setRow("/ip/firewall/filter", rid, mapOf("disabled" to "yes"))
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

    // ───── Audit des fonctions du routeur ─────

    // Fonctions exigées du routeur.
    private val REQUIRED_FEATURES: LinkedHashMap<String, String> = linkedMapOf()
}
