/*
 * Applies the chosen WAN mode to a RouterOS router through MikrotikClient and returns a summary of
 * what changed. Unless the mode is KEEP, it first takes the WAN port out of any LAN bridge. It
 * then branches on the mode to keep, enable or create a DHCP client, a static address and route,
 * or a PPPoE client. Rows are looked up before any are added, so a rerun does not duplicate them.
 * Any WAN interface name to report is written into wanOut. Read failures count as empty tables,
 * while write failures are thrown through getOrThrow.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.setup.RouterAutoSetup.WanMode
import kotlin.jvm.internal.Ref

internal class ApplyWanMode(
    private val client: MikrotikClient,
    private val options: RouterAutoSetup.Options,
    private val wan: String,
    private val audit: RouterAutoSetup.Audit,
    private val wanOut: Ref.ObjectRef<String>,
) {
    /**
     * Returns the joined notes, or null when nothing changed. Bad input throws
     * IllegalArgumentException from require or IllegalStateException from error.
     */
    suspend fun invoke(): String? {
        val notes = mutableListOf<String>()
        // Le port WAN ne doit PAS appartenir au pont LAN : le retirer si besoin.
        val bridgePorts = client.listTable("/interface/bridge/port").getOrElse { emptyList() }
        // Only a static membership row is matched. If the port appears more than once, only the
        // first match is handled.
        val wanPortRow = bridgePorts.firstOrNull { it["interface"] == wan && it["dynamic"] != "true" }
        if (options.wanMode != WanMode.KEEP && wanPortRow != null) {
            // The bridge MAC is pinned before the port leaves the bridge, and any note from that
            // step is kept.
            RouterAutoSetup.pinBridgeMac(client, wanPortRow["bridge"])?.let { notes += it }
            client.removeRow("/interface/bridge/port", wanPortRow.getValue(".id")).getOrThrow()
            notes += "$wan retiré du pont ${wanPortRow["bridge"]}"
        }
        when (options.wanMode) {
            WanMode.KEEP -> {
                // Pont WAN+LAN détecté : refuser plutôt que d'écrire sur le pont.
                if (audit.wanBridge != null) error(
                    "Internet passe par le pont « ${audit.wanBridge} »" +
                    (audit.wanBridgePort?.let { " (câble sur $it)" } ?: "") + " : le réseau du " +
                    "fournisseur et celui des clients sont mélangés. Utilisez « Repartir de zéro » " +
                    "pour séparer le port Internet."
                )
                // An existing PPPoE client becomes the reported WAN interface, even when nothing
                // else changes.
                if (audit.pppoeClients.isNotEmpty()) wanOut.element = audit.pppoeClients.first()
                // Ni accès Internet ni client DHCP sur le WAN → en activer un.
                if (!audit.wanHasInternet && !audit.wanHasDhcpClient && options.wan != null) {
                    client.addRow("/ip/dhcp-client", mapOf(
                        "interface" to wan, "disabled" to "no", "comment" to "jpc-setup WAN",
                    )).getOrThrow()
                    notes += "client DHCP sur $wan"
                } else {
                    return null
                }
            }
            WanMode.DHCP -> {
                // Si déjà correctement configuré, ne pas rejouer.
                val dcList = client.listTable("/ip/dhcp-client").getOrElse { emptyList() }
                val dc = dcList.firstOrNull { it["interface"] == wan }
                when {
                    // An enabled client returns null only when there are no notes yet. After a
                    // bridge-port removal it falls through, so the removal is still reported.
                    dc != null && dc["disabled"] != "true" -> if (notes.isEmpty()) return null
                    dc != null -> {
                        client.setRow("/ip/dhcp-client", dc.getValue(".id"), mapOf("disabled" to "no")).getOrThrow()
                        notes += "client DHCP réactivé"
                    }
                    else -> {
                        client.addRow("/ip/dhcp-client", mapOf(
                            "interface" to wan, "disabled" to "no",
                            "add-default-route" to "yes", "use-peer-dns" to "yes",
                            "comment" to "jpc-setup WAN",
                        )).getOrThrow()
                        notes += "client DHCP sur $wan"
                    }
                }
            }
            WanMode.STATIC -> {
                // Adresse normalisée (masque /24 par défaut) puis validée.
                val a = options.wanAddress.trim().let { if ('/' in it) it else "$it/24" }
                require(RouterAutoSetup.isValidIp(a.substringBefore('/'))) { "Adresse IP Internet invalide" }
                require(RouterAutoSetup.isValidIp(options.wanGateway.trim())) { "Passerelle Internet invalide" }
                val addrs = client.listTable("/ip/address").getOrElse { emptyList() }
                // The match is on the exact address string, so the same IP with another mask is
                // added as a new row.
                if (addrs.none { it["interface"] == wan && it["address"] == a }) {
                    client.addRow("/ip/address", mapOf(
                        "address" to a, "interface" to wan, "comment" to "jpc-setup WAN",
                    )).getOrThrow()
                }
                val routes = client.listTable("/ip/route").getOrElse { emptyList() }
                // Default routes to other gateways are left in place.
                if (routes.none { it["dst-address"] == "0.0.0.0/0" && it["gateway"] == options.wanGateway.trim() }) {
                    client.addRow("/ip/route", mapOf(
                        "dst-address" to "0.0.0.0/0", "gateway" to options.wanGateway.trim(),
                        "comment" to "jpc-setup WAN",
                    )).getOrThrow()
                }
                notes += "IP fixe $a via ${options.wanGateway.trim()}"
            }
            WanMode.PPPOE -> {
                require(options.pppoeUser.isNotBlank()) { "Identifiant PPPoE manquant" }
                val clientName = "pppoe-jpc"
                val pps = client.listTable("/interface/pppoe-client").getOrElse { emptyList() }
                // A client with the fixed name, or one already on the WAN port, is reused so that
                // reruns update it instead of adding a second.
                val existing = pps.firstOrNull { it["name"] == clientName || it["interface"] == wan }
                val params = mapOf(
                    "interface" to wan, "user" to options.pppoeUser.trim(),
                    "password" to options.pppoePassword,
                    "add-default-route" to "yes", "use-peer-dns" to "yes", "disabled" to "no",
                )
                if (existing != null) {
                    // Only the connection parameters are sent, so the existing name and comment
                    // are kept.
                    client.setRow("/interface/pppoe-client", existing.getValue(".id"), params).getOrThrow()
                } else {
                    client.addRow("/interface/pppoe-client", params + mapOf(
                        "name" to clientName, "comment" to "jpc-setup WAN",
                    )).getOrThrow()
                }
                // The existing row's name is reported, with pppoe-jpc for a new client.
                wanOut.element = existing?.get("name") ?: clientName
                notes += "PPPoE ${options.pppoeUser.trim()} sur $wan"
            }
        }
        // With no notes the joined string is empty, and ifBlank turns it into null.
        return notes.joinToString(" · ").ifBlank { null }
    }
}
