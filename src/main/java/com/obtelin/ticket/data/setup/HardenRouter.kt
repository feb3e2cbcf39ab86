/*
 * Closes enabled telnet and ftp services and adds input-chain drops for WAN port 53, each gated by
 * an option, returning the French change notes joined with " · ", or null when nothing changed.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

internal suspend fun RouterAutoSetup.hardenRouter(options: RouterAutoSetup.Options, client: MikrotikClient, wanOut: Ref.ObjectRef<String>): String? {
    val notes = mutableListOf<String>()
    if (options.hardenServices) {
        // A failed listing is treated as no services; a failed disable throws.
        val services = client.listServices().getOrElse { emptyList() }
        services.filter { it.name in setOf("telnet", "ftp") && !it.disabled }.forEach { svc ->
            client.setServiceEnabled(svc.id, false).getOrThrow()
            notes += "${svc.name} fermé"
        }
    }
    if (options.protectDns) {
        val existingFilters = client.listTable("/ip/firewall/filter").getOrElse { emptyList() }
        listOf("udp", "tcp").forEach { protocol ->
            val comment = "jpc-setup dns-$protocol"
            // Rules are matched by comment, so a rerun adds only what is missing: with dns-udp
            // present, only the tcp rule is added.
            if (existingFilters.any { it["comment"] == comment }) return@forEach
            client.addRow(
                "/ip/firewall/filter",
                mapOf(
                    "chain" to "input",
                    "in-interface" to wanOut.element,
                    "protocol" to protocol,
                    "dst-port" to "53",
                    "action" to "drop",
                    "comment" to comment,
                ),
            ).getOrThrow()
            notes += "DNS $protocol protégé"
        }
    }
    return notes.joinToString(" · ").takeIf { it.isNotBlank() }
}
