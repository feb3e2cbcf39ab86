/*
 * Maps RouterOS REST hotspot-user and device-discovery endpoints onto MikrotikClient operations.
 * Each operation is wrapped in runCatching, so failures come back as Result values instead of
 * exceptions.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.NetDevice
import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Implementación RouterOS vía REST API.
 */
internal class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null

    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = runCatching {
        // Each row is read as a map of strings. Missing fields become empty, disabled is true only
        // for the exact string "true", and absent or non-numeric byte counters become 0L, so "abc"
        // gives 0L.
        getRows("/rest/ip/hotspot/user").map { u ->
            HotspotUserInfo(
                id = u[".id"].orEmpty(),
                name = u["name"].orEmpty(),
                profile = u["profile"].orEmpty(),
                disabled = u["disabled"] == "true",
                comment = u["comment"].orEmpty(),
                uptime = u["uptime"].orEmpty(),
                bytesIn = u["bytes-in"]?.toLongOrNull() ?: 0L,
                bytesOut = u["bytes-out"]?.toLongOrNull() ?: 0L
            )
        }
    }

    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> = runCatching {
        patchSet("/rest/ip/hotspot/user", id, buildJsonObject {
            // The flag is sent as the string "true" or "false", the same form the read above
            // parses.
            put("disabled", if (disabled) "true" else "false")
        })
    }

    override suspend fun removeUser(id: String): Result<Unit> = runCatching {
        deleteId("/rest/ip/hotspot/user", id)
    }

    // -------------------------------------------------------------------------
    // Descubrimiento de equipos conectados (/ip/neighbor + /ip/arp + /ip/dhcp-server/lease).
    // Cada consulta que falla se trata como lista vacía.
    // -------------------------------------------------------------------------
    override suspend fun discoverDevices(): Result<List<NetDevice>> = runCatching {
        // Each lookup is isolated, so one failing endpoint becomes an empty list instead of
        // failing the whole discovery.
        val neighbors = runCatching { getRows("/rest/ip/neighbor") }.getOrElse { emptyList() }
        val arps = runCatching { getRows("/rest/ip/arp") }.getOrElse { emptyList() }
        val leases = runCatching { getRows("/rest/ip/dhcp-server/lease") }.getOrElse { emptyList() }
        mergeNetDevices(neighbors, arps, leases)
    }

}
