/*
 * Adapts the RouterOS REST API to MikrotikClient, turning responses into domain models and
 * wrapping each call in runCatching so that failures come back as a failed Result instead of being
 * thrown. Interfaces and hotspot servers are built from rows keyed by field name. Hotspot listing
 * makes two requests in turn, servers then profiles, and merges them. Ping posts a JSON body and
 * reduces the reply rows to a single count.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.NetInterface
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null

    override suspend fun listInterfaces(): Result<List<NetInterface>> = runCatching {
        getRows("/rest/interface").map {
            NetInterface(
                name = it["name"].orEmpty(),
                type = it["type"].orEmpty(),
                running = it["running"] == "true",
                disabled = it["disabled"] == "true",
            )
        }.filter { it.name.isNotBlank() }
    }

    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = runCatching {
        val servers = getRows("/rest/ip/hotspot")
        // Los perfiles son opcionales: si fallan se sigue sin ellos, pero la cancelacion se propaga.
        val profiles = try {
            getRows("/rest/ip/hotspot/profile")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        mapHotspotServers(servers, profiles)
    }

    override suspend fun ping(address: String, count: Int): Result<Int> = runCatching {
        val c = requireClient()
        val response = c.post("/rest/ping") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("address", address)
                // The count is sent as text, not as a JSON number.
                put("count", count.toString())
            })
        }
        // The reply may be an array of rows or one object; any other JSON yields no rows, so the
        // result is 0.
        val rows: List<Map<String, String>> = when (val body = response.body<JsonElement>()) {
            is JsonArray -> body.map(::asRow)
            is JsonObject -> listOf(asRow(body))
            else -> emptyList()
        }
        // Contamos las filas con campo "time" (replies); si no hay ninguna,
        // se usa el mayor valor de "received".
        val replies = rows.count { !it["time"].isNullOrBlank() }
        // For example, three rows with a time and one summary row give 3; with no timed rows,
        // "received" values of 0 and 2 give 2, and no value gives 0.
        if (replies > 0) replies else rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0
    }

}
