/*
 * Detects a VpsHttpException with status 404 and message exactly "Route introuvable".
 * JpVpsApiClient is the HTTP client of the VPS API at prefs.vpsApiBaseUrl, with prefs.vpsApiToken
 * as bearer: the monthly ticket quota is reserved and released there.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

fun Throwable.isMissingVpsIdentityEndpoint(): Boolean =
    this is VpsHttpException && statusCode == 404 && message == "Route introuvable"

/**
 * VPS API client. A reply outside 2xx becomes [VpsHttpException] with the server's
 * [VpsApiError] text, 401 gives [VpsAuthException]; without a configured base URL every call
 * fails.
 */
class JpVpsApiClient(private val prefs: AppPreferences) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http = HttpClient(CIO)

    /** POST /tickets/reserve: takes up to [count] tickets of the month; the answer says how many were granted. */
    suspend fun reserveTickets(count: Int, vpsRouterId: Int?): Result<VpsTicketQuota> =
        quota("/tickets/reserve", VpsQuotaRequest(count, vpsRouterId))

    /** POST /tickets/release: gives [count] unused reserved tickets back. */
    suspend fun releaseTickets(count: Int, vpsRouterId: Int?): Result<VpsTicketQuota> =
        quota("/tickets/release", VpsQuotaRequest(count, vpsRouterId))

    private suspend fun quota(path: String, request: VpsQuotaRequest): Result<VpsTicketQuota> = runCatching {
        val base = prefs.vpsApiBaseUrl ?: error("Serveur VPS non configuré.")
        val response = http.post(base + path) {
            prefs.vpsApiToken?.let { bearerAuth(it) }
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(VpsQuotaRequest.serializer(), request))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            val message = runCatching { json.decodeFromString(VpsApiError.serializer(), text).error }.getOrNull()
                ?.ifBlank { null } ?: "HTTP ${response.status.value}"
            if (response.status.value == 401) throw VpsAuthException(message)
            throw VpsHttpException(response.status.value, message)
        }
        json.decodeFromString(VpsTicketQuota.serializer(), text)
    }
}
