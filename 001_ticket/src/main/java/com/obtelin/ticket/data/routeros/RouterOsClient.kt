/*
 * Keeps one Ktor client per router target and routes every REST request through it. connect builds
 * the client from the injected factory, and each request helper gets it through requireClient, so
 * connect must come before any call and calls made after disconnect throw. getRows turns JSON
 * replies into rows of string fields. patchSet and putAdd send JSON bodies and turn any
 * non-success status into an exception that carries the status and the response text.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Cliente REST de RouterOS sobre Ktor.
 */
class RouterOsClient(
    private val httpClientFactory: (RouterConfig) -> HttpClient = Companion::defaultHttpClient
) : MikrotikClient {

    /**
     * client and router are always set together in connect and cleared together in disconnect.
     */
    private var client: HttpClient? = null
    private var router: RouterConfig? = null

    override fun connect(router: RouterConfig) {
        // If sameConnectionTarget reports the same target and a client is open, the current client
        // is reused. Otherwise the old client is closed before it is replaced.
        if (this.router?.sameConnectionTarget(router) == true && client != null) return
        client?.close()
        this.router = router
        client = httpClientFactory(router)
    }

    override fun disconnect() {
        client?.close()
        client = null
        router = null
    }

    // ── HTTP helpers ────────────────────────────────────────────────────────

    private fun requireClient(): HttpClient {
        return client ?: throw IllegalStateException("Router not connected. Call connect() first.")
    }

    // Flattens a JSON object into string fields; non-primitive values become "".
    private fun asRow(element: JsonElement): Map<String, String> {
        val obj = element as? JsonObject ?: return emptyMap()
        return obj.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: "" }
    }

    private suspend fun getRows(path: String): List<Map<String, String>> {
        val response = requireClient().get(path)
        val parsed = response.body<JsonElement>()
        // A single object becomes a one-row list and any other JSON gives an empty list.
        return when (parsed) {
            is JsonArray -> parsed.map { asRow(it) }
            is JsonObject -> listOf(asRow(parsed))
            else -> emptyList()
        }
    }

    private suspend fun patchSet(path: String, id: String, payload: JsonObject) {
        // The id is appended as the last path segment, so path "a" with id "b" is sent to "a/b".
        val response = requireClient().patch("$path/$id") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            throw IllegalStateException("$path set: ${response.status} $errorBody")
        }
    }

    private suspend fun putAdd(path: String, payload: JsonObject) {
        // The PUT goes to the collection path itself, with no id. Errors are labelled "add" rather
        // than "set".
        val response = requireClient().put(path) {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            throw IllegalStateException("$path add: ${response.status} $errorBody")
        }
    }
}
