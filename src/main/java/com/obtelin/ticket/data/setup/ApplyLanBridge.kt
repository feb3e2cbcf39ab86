/*
 * Ensures a bridge, reads the static bridge-port table once, and reconciles it against the wanted
 * port set while collecting status phrases. That single snapshot drives every add, move and remove
 * decision. The shared lan reference is written here, so the caller sees the chosen bridge name. A
 * failed write throws from getOrThrow and skips the remaining steps.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

// Creates the LAN bridge when none is set yet, pins its MAC and brings its
// port membership in line with the wanted ports (the WAN port excluded).
//
// Returns a " · "-joined summary of what was done, or null when nothing
// changed.
internal class ApplyLanBridge(
    private val lan: Ref.ObjectRef<String?>,
    private val o: RouterAutoSetup.Options,
    private val client: MikrotikClient,
    private val a: RouterAutoSetup.Audit,
    // WAN interface; never placed into the bridge.
    private val wan: String,
) {
    suspend operator fun invoke(): String? {
        val done = mutableListOf<String>()

        if (lan.element == null) {
            val bridge = o.bridgeName.trim().ifBlank { "bridge-jpc" }
            // A failed read counts as an empty table, so the add below is tried and throws if the
            // bridge already exists.
            val existing = client.listTable("/interface/bridge").getOrDefault(emptyList())
            if (existing.none { it["name"] == bridge }) {
                client.addRow(
                    "/interface/bridge",
                    mapOf("name" to bridge, "comment" to "jpc-setup LAN"),
                ).getOrThrow()
            }
            // This is set even when a bridge of that name already existed.
            lan.element = bridge
            done += "pont $bridge créé"
        }
        val bridge = lan.element!!
        // Pin its MAC before the ports go in.
        RouterAutoSetup.pinBridgeMac(client, bridge)?.let { done += it }

        // Dynamic rows are left out of every add, move and remove decision below.
        val portRows = client.listTable("/interface/bridge/port").getOrDefault(emptyList())
            .filterNot { it["dynamic"] == "true" }

        // With no explicit list, the set is the free ports plus this bridge's current static
        // members, so nothing is removed.
        val ports = o.bridgePorts ?: (a.freePorts.toSet() +
            portRows.filter { it["bridge"] == bridge }.mapNotNull { it["interface"] })
        // Never put the WAN port into the bridge.
        val toAdd = ports - wan

        var added = 0
        var moved = 0
        var removed = 0
        for (port in toAdd) {
            val membership = portRows.firstOrNull { it["interface"] == port }
            if (membership == null) {
                client.addRow(
                    "/interface/bridge/port",
                    mapOf("bridge" to bridge, "interface" to port, "comment" to "jpc-setup"),
                ).getOrThrow()
                added++
            } else if (membership["bridge"] != bridge) {
                client.setRow(
                    "/interface/bridge/port",
                    membership.getValue(".id"),
                    mapOf("bridge" to bridge),
                ).getOrThrow()
                moved++
            }
        }
        if (o.bridgePorts != null) {
            // Removal only happens with an explicit list. A WAN port already in the bridge is
            // removed because it is never in toAdd.
            for (p in portRows.filter { it["bridge"] == bridge && it["interface"] !in toAdd }) {
                client.removeRow("/interface/bridge/port", p.getValue(".id")).getOrThrow()
                removed++
            }
        }
        if (added > 0) done += "$added port(s) ajouté(s)"
        if (moved > 0) done += "$moved port(s) déplacé(s)"
        if (removed > 0) done += "$removed port(s) retiré(s)"
        done += "${toAdd.size} port(s) dans $bridge"
        // The count phrase is always added, so a list of size one means nothing else happened. For
        // example, ["2 port(s) dans bridge-jpc"] returns null.
        return if (added + moved + removed == 0 && done.size == 1) {
            null
        } else {
            done.joinToString(" · ")
        }
    }
}
