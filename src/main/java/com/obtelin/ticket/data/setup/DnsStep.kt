/*
 * Builds the DNS server list from the options, then patches the router's DNS settings only when
 * the audit shows no servers, remote requests off, or a static WAN. It then probes name resolution
 * and calls the repair routine whenever the probe does not return true. Each action adds a phrase
 * to `done`, and the phrases are joined into the returned summary.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

/**
 * DNS step of the router setup: lets the router answer its clients' DNS requests, writes the
 * wanted servers where needed, then checks that names resolve and repairs the resolver if not.
 *
 * Returns a short summary of what was done, or `null` when nothing was done.
 */
internal suspend fun dnsStep(
    options: RouterAutoSetup.Options,
    audit: RouterAutoSetup.Audit,
    client: MikrotikClient,
): String? {
    val wanted = options.dnsServers.split(',', ' ').map { it.trim() }
        .filter { RouterAutoSetup.isValidIp(it) }.joinToString(",").ifBlank { "1.1.1.1,8.8.8.8" }
    val done = mutableListOf<String>()
    if (audit.dnsServers.isBlank() || !audit.dnsRemote || options.wanMode == RouterAutoSetup.WanMode.STATIC) {
        val patch = mutableMapOf<String, String>(
            "allow-remote-requests" to "yes",
            "cache-size" to "4096KiB",
        )
        // Servers are only written when the audit found none or the WAN is static.
        if (audit.dnsServers.isBlank() || options.wanMode == RouterAutoSetup.WanMode.STATIC) {
            patch["servers"] = wanted
        }
        // A failed listing or an empty table falls back to the `/ip/dns/set` command instead of
        // updating a row by its `.id`.
        val existing = client.listTable("/ip/dns").getOrDefault(emptyList()).firstOrNull()
        val step = existing?.get(".id")?.let { client.setRow("/ip/dns", it, patch) }
            ?: client.runCommand("/ip/dns/set", patch)
        // If the router rejects the call, retry once without `cache-size`.
        if (step.isFailure) {
            // If the retry also fails, `getOrThrow` throws the error out of this step.
            patch.remove("cache-size")
            (existing?.get(".id")?.let { client.setRow("/ip/dns", it, patch) }
                ?: client.runCommand("/ip/dns/set", patch)).getOrThrow()
        }
        // With no `servers` key, only remote requests were enabled.
        done += (patch["servers"] ?: "requêtes des clients acceptées")
    }
    // Check that names actually resolve; repair the resolver if they do not.
    if (RouterAutoSetup.dnsResolves(client) != true) {
        val fix = RouterAutoSetup.repairDns(client, wanted)
        done += fix
        // A second probe after the repair decides which note is recorded.
        done += if (RouterAutoSetup.dnsResolves(client) == true) "résolution des noms vérifiée ✓"
            else "⚠ résolution encore incertaine (sera revérifiée)"
    } else if (done.isNotEmpty()) {
        done += "résolution vérifiée ✓"
    }
    // When nothing was changed and names resolve, the list is empty and the step returns null.
    return done.joinToString(" · ").ifBlank { null }
}
