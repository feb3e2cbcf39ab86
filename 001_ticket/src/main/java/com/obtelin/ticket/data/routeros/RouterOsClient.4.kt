/*
 * Reads router status and hotspot sessions over the RouterOS REST paths and writes files into the
 * router's hotspot folder. Each operation wraps its work in runCatching, so any exception from the
 * row or write helpers becomes a failed Result. Rows arrive as string-keyed maps, and missing or
 * non-numeric fields fall back to empty text or zero.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.SystemResource
import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cliente REST de la API de Mikrotik RouterOS.
 *
 * Todos los métodos son `suspend` y devuelven sus errores dentro de un [Result].
 */
class RouterOsClient : MikrotikClient {
    private var client: HttpClient? = null

    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> = runCatching {
        val fileName = "hotspot/$relativePath"
        // Matching uses the full name under the hotspot folder, so relativePath "login.html"
        // matches the row "hotspot/login.html". Only the first match is used.
        val existing = getRows("/rest/file").firstOrNull { it["name"] == fileName }
        val payload = buildJsonObject { put("contents", content) }
        // Si el archivo ya existe se sobrescribe su contenido; si no, se crea.
        if (existing?.get(".id") != null) {
            // The !! cannot throw, because the check above confirmed that .id is non-null.
            patchSet("/rest/file", existing[".id"]!!, payload)
        } else {
            // Creation must also send the name, because a new file has no id to target.
            putAdd(
                "/rest/file",
                buildJsonObject {
                    put("name", fileName)
                    put("contents", content)
                }
            )
        }
    }

    override suspend fun systemResource(): Result<SystemResource> = runCatching {
        // If a read returns no rows, an empty map is used so the defaults apply; a missing
        // identity gives the name "MikroTik".
        val r = getRows("/rest/system/resource").firstOrNull() ?: emptyMap()
        val id = getRows("/rest/system/identity").firstOrNull() ?: emptyMap()
        SystemResource(
            id["name"] ?: "MikroTik",
            r["version"] ?: "",
            r["board-name"] ?: "",
            r["uptime"] ?: "",
            (r["cpu-load"] ?: "0").toIntOrNull() ?: 0,
            (r["free-memory"] ?: "0").toLongOrNull() ?: 0L,
            (r["total-memory"] ?: "0").toLongOrNull() ?: 0L,
            (r["free-hdd-space"] ?: "0").toLongOrNull() ?: 0L,
            (r["total-hdd-space"] ?: "0").toLongOrNull() ?: 0L
        )
    }

    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> = runCatching {
        getRows("/rest/ip/hotspot/active").map {
            HotspotActiveUser(
                it[".id"] ?: "",
                it["user"] ?: "",
                it["address"] ?: "",
                it["mac-address"] ?: "",
                it["uptime"] ?: "",
                (it["bytes-in"] ?: "0").toLongOrNull() ?: 0L,
                (it["bytes-out"] ?: "0").toLongOrNull() ?: 0L
            )
        }
    }

    override suspend fun removeActiveUser(id: String): Result<Unit> = runCatching {
        // The id is the .id string from an activeUsers entry.
        deleteId("/rest/ip/hotspot/active", id)
    }
}
