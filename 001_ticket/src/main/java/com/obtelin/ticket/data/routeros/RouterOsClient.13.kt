/*
 * Implements MikrotikClient by sending RouterOS REST requests through one stored Ktor HttpClient,
 * with "/rest" put in front of every given path. Each call runs inside runCatching, so transport
 * errors and thrown status errors come back as a failed Result instead of escaping.
 */
package com.obtelin.ticket.data.routeros

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient : MikrotikClient {

    /**
     * Nullable and mutable; runCommand reaches it only through requireClient().
     */
    private var client: HttpClient? = null

    // ════════════════════════ Service management ════════════════════════════

    override suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> = runCatching {
        // Each entry becomes a JSON string property, e.g. mapOf("comment" to "x") sends
        // {"comment":"x"}; values are never sent as numbers or booleans.
        patchSet("/rest$path", id, buildJsonObject { params.forEach { (k, v) -> put(k, v) } })
    }

    override suspend fun removeRow(path: String, id: String): Result<Unit> = runCatching {
        deleteId("/rest$path", id)
    }

    /**
     * Runs a console command by POSTing [params] as a JSON object to `/rest<path>`.
     * A non-success status fails the result with the path, status and response body.
     */
    override suspend fun runCommand(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        // The path is appended as given, so "/system/reboot" posts to "/rest/system/reboot".
        val r = requireClient().post("/rest$path") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { params.forEach { (k, v) -> put(k, v) } })
        }
        // Throwing here lets runCatching turn an HTTP error status into Result.failure whose
        // message carries the response body.
        if (!r.status.isSuccess()) {
            throw IllegalStateException("$path: ${r.status} ${r.bodyAsText()}")
        }
    }

    /**
     * Fire-and-forget variant of [runCommand]; delegates to it.
     */
    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> =
        runCommand(path, params)

    // ════════════════════════ Hotspot provisioning ═════════════

    /**
     * One provisioning step: runs [block] and records "✓ desc" on success
     * or "✗ desc — message" on failure in [log]. Failures never propagate.
     */
    private suspend fun provisionHotspotStep(
        runCatchingReceiver: RouterOsClient,
        log: MutableList<String>,
        desc: String,
        block: suspend () -> Unit,
    ) {
        // A failure with a null message is logged with the text "null" after the dash.
        runCatchingReceiver.runCatching { block() }
            .onSuccess { log.add("✓ $desc") }
            .onFailure { log.add("✗ $desc — ${it.message}") }
    }
}
