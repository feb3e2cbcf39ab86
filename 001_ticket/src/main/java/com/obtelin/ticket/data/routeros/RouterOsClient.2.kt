/*
 * Talks to a MikroTik router over its REST interface through a Ktor HttpClient, sending JSON "set"
 * posts, deletes by id and bare action posts. Every request goes through requireClient. The client
 * and the target RouterConfig are kept as mutable nullable fields. testConnection reads the device
 * identity and then checks it against that config.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null
    private var router: RouterConfig? = null

    /**
     * Posts to "<path>/set". A non-2xx status throws an IllegalStateException whose message
     * carries both the status and the response body.
     */
    private suspend fun postSet(path: String, payload: JsonObject) {
        val response = requireClient().post("$path/set") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if (response.status.isSuccess()) return
        error("$path set: ${response.status} ${response.bodyAsText()}")
    }

    private suspend fun deleteId(path: String, id: String) {
        requireClient().delete("$path/$id")
    }

    private suspend fun postAction(path: String) {
        requireClient().post(path)
    }

    // Fails when the device answering at the configured host is not the router the config belongs to.
    override suspend fun testConnection(): Result<RouterIdentity> = runCatching {
        val identity = readIdentity()
        // Copying the mutable field into a local lets the null check smart-cast it and keeps one
        // value for both checks.
        val configured = router
        if (configured != null && configured.hasStrongFingerprint() && !configured.identityMatches(identity)) {
            // Shows the router's name, falling back to its serial number when the name is blank.
            val seen = identity.identity.ifBlank { identity.serialNumber }
            error("Autre routeur sur ${configured.apiHost()} ($seen)")
        }
        // This check runs even without a strong fingerprint, so it can reject a device that the
        // first check let through.
        if (configured != null && !configured.acceptsEndpointIdentity(configured.apiHost(), identity)) {
            val seen = identity.identity.ifBlank { identity.serialNumber }
            error("Autre routeur sur ${configured.apiHost()} ($seen)")
        }
        identity
    }

    // Routerboard and license data are optional: failures there fall back to empty values.
    private suspend fun readIdentity(): RouterIdentity {
        // An empty row list becomes an empty map, so the defaults below apply; for example, no
        // identity row gives the name "MikroTik".
        val resource = getRows("/rest/system/resource").firstOrNull().orEmpty()
        val id = getRows("/rest/system/identity").firstOrNull().orEmpty()
        val board = runCatching { getRows("/rest/system/routerboard").firstOrNull().orEmpty() }.getOrDefault(emptyMap())
        val license = runCatching { getRows("/rest/system/license").firstOrNull().orEmpty() }.getOrDefault(emptyMap())
        return RouterIdentity(
            id["name"] ?: "MikroTik",
            resource["version"] ?: "unknown",
            resource["board-name"],
            board["serial-number"]?.trim().orEmpty(),
            license["system-id"]?.trim().orEmpty()
        )
    }

}
