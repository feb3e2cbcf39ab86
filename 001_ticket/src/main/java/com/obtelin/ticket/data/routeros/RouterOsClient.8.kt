/*
 * Talks to a RouterOS router over its REST paths. applyNatDns first makes sure a srcnat masquerade
 * rule exists for the WAN interface, then sets the router's upstream DNS servers. countActiveUsers
 * counts the active hotspot sessions. Each call is wrapped in runCatching, so errors come back as
 * a failed Result instead of being thrown.
 */
package com.obtelin.ticket.data.routeros

import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null

    override suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit> = runCatching {
        // NAT masquerade vers le WAN ; si la lecture des règles échoue, on ajoute la règle
        val nat = runCatching { getRows("/rest/ip/firewall/nat") }.getOrDefault(emptyList())
        // A masquerade rule with a blank out-interface also counts as a match, so no second rule
        // is added alongside it.
        val masqExists = nat.any {
            it["action"] == "masquerade" &&
                it["chain"] == "srcnat" &&
                (it["out-interface"] == wanInterface || it["out-interface"].isNullOrBlank())
        }
        if (!masqExists) {
            putAdd("/rest/ip/firewall/nat", buildJsonObject {
                put("chain", "srcnat")
                put("action", "masquerade")
                put("out-interface", wanInterface)
                put("comment", "NAT sortie Internet (Acme)")
            })
        }
        // DNS du routeur : serveurs amont et requêtes distantes autorisées
        postSet("/rest/ip/dns", buildJsonObject {
            put("servers", dnsServers)
            put("allow-remote-requests", "yes")
        })
    }

    override suspend fun countActiveUsers(): Result<Int> = runCatching {
        // A read failure gives a failed Result, not a count of zero.
        getRows("/rest/ip/hotspot/active").size
    }
}
