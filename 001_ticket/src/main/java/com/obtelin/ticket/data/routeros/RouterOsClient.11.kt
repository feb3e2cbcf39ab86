/*
 * Implements MikrotikClient against a RouterOS REST API: listing IP services, enabling or
 * disabling them, rebooting and saving a backup. Each operation runs inside runCatching, so any
 * thrown error comes back as a failed Result.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterService
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient : MikrotikClient {

    private var client: io.ktor.client.HttpClient? = null

    override suspend fun listServices(): Result<List<RouterService>> = runCatching {
        // A missing ".id", "name" or "port" becomes an empty string, and disabled is true only for
        // the exact string "true".
        getRows("/rest/ip/service").map { r ->
            RouterService(
                id = r[".id"] ?: "",
                name = r["name"].orEmpty(),
                port = r["port"].orEmpty(),
                disabled = r["disabled"] == "true",
            )
        }
    }

    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = runCatching {
        // The flag is sent as a string, not a JSON boolean, and inverted; for example,
        // enabled=true sends {"disabled":"false"}.
        val payload = buildJsonObject { put("disabled", if (enabled) "false" else "true") }
        patchSet("/rest/ip/service", id, payload)
    }

    override suspend fun reboot(): Result<Unit> = runCatching {
        // A failure of the reboot request itself is ignored; the call still reports success.
        runCatching { postAction("/rest/system/reboot") }
        // Returning Unit makes the outer block produce Result<Unit> rather than wrapping the inner
        // Result.
        Unit
    }

    override suspend fun backupConfig(name: String): Result<Unit> = runCatching {
        val resp = requireClient().post {
            url("/rest/system/backup/save")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", name) })
        }
        // A non-2xx status throws here, and the outer runCatching turns it into a failure carrying
        // the status and response body.
        if (!resp.status.isSuccess()) error("backup: ${resp.status} ${resp.bodyAsText()}")
    }
}
