/*
 * Runs a live throughput check and tune-up on a RouterOS device through MikrotikClient. It reads
 * the WAN port's link negotiation. It adds TCP MSS clamp rules to the forward mangle chain when
 * the WAN looks like PPPoE. It inserts a FastTrack rule pair only when none is active and no
 * hotspot is in use. Each step reads the table before writing, and every outcome becomes a short
 * note in one returned string.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

object RouterAutoSetup {

    /**
     * Only PPPOE is tested here, and it turns on MSS clamping even when wanOut equals wan.
     */
    enum class WanMode { KEEP, DHCP, STATIC, PPPOE }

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

}
