/*
 * Sends REST requests to a router through a Ktor HttpClient: one runs a ping and turns the JSON
 * reply into PingStats, the other sets the timezone and NTP client. Both wrap every exception in a
 * Result via runCatching, so callers get failed Results instead of throws.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.PingStats
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient(
) : MikrotikClient {

    private var client: HttpClient? = null

    /**
     * Lanza un ping desde el router vía `/rest/ping` (REST) y devuelve el
     * resumen agregado.
     */
    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = runCatching {
        val response: JsonElement = requireClient().post("/rest/ping") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("address", address)
                // The count is sent as a JSON string, not a number.
                put("count", count.toString())
            })
        }.body()
        // The reply may be an array of rows or one object; both become a list, and any other
        // element gives an empty list, which is still passed on.
        val rows = when (response) {
            is JsonArray -> response.map { asRow(it) }
            is JsonObject -> listOf(asRow(response))
            else -> emptyList()
        }
        parsePingRows(address, count, rows)
    }

    /**
     * Configura zona horaria y servidores NTP vía REST.
     */
    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = runCatching {
        // If both clock requests throw, runCatching returns a failure and the NTP request is never
        // sent.
        try {
            postSet(
                "/rest/system/clock",
                buildJsonObject {
                    put("time-zone-autodetect", "no")
                    put("time-zone-name", timezone)
                },
            )
        } catch (_: Throwable) {
            // Si falla, reintenta solo con `time-zone-name`.
            postSet("/rest/system/clock", buildJsonObject { put("time-zone-name", timezone) })
        }
        // Reached only after one clock request has succeeded.
        postSet(
            "/rest/system/ntp/client",
            buildJsonObject {
                put("enabled", "yes")
                put("servers", ntpServers)
            },
        )
    }

    companion object
}
