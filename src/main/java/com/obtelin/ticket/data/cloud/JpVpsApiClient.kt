/*
 * Detects a VpsHttpException with status 404 and message exactly "Route introuvable".
 * JpVpsApiClient is the HTTP client of the VPS API at prefs.vpsApiBaseUrl, with prefs.vpsApiToken
 * as bearer: the monthly ticket quota is reserved and released there, and routers are enrolled
 * for remote access (enrolment command, its checked script, the ports mapped to the router).
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException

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
        json.decodeFromString(VpsTicketQuota.serializer(), exchange(path, json.encodeToString(VpsQuotaRequest.serializer(), request)))
    }

    /** POST /routers: registers a router on the VPS; the answer carries its first enrolment command. */
    suspend fun createRouter(request: VpsCreateRouterRequest): Result<VpsCreateRouterResponse> = runCatching {
        json.decodeFromString(VpsCreateRouterResponse.serializer(), exchange("/routers", json.encodeToString(VpsCreateRouterRequest.serializer(), request)))
    }

    /** POST /routers/{id}/enroll: a new enrolment command for a router already on the VPS. */
    suspend fun enrollment(vpsRouterId: String, request: VpsEnrollmentRequest): Result<VpsEnrollmentResponse> = runCatching {
        json.decodeFromString(VpsEnrollmentResponse.serializer(), exchange("/routers/$vpsRouterId/enroll", json.encodeToString(VpsEnrollmentRequest.serializer(), request)))
    }

    /** GET /routers/{id}/redirections: the VPS host and the public ports it maps to the router's services. */
    suspend fun redirections(vpsRouterId: String): Result<VpsRedirectionsResponse> = runCatching {
        json.decodeFromString(VpsRedirectionsResponse.serializer(), exchange("/routers/$vpsRouterId/redirections", null))
    }

    /**
     * Downloads the script that [enrollCommand] names, from this API's origin only, and checks it
     * before anything runs; without [automaticFailover] the server is asked for a script without
     * scheduler.
     */
    suspend fun downloadEnrollment(enrollCommand: String, automaticFailover: Boolean): Result<String> = runCatching {
        val base = prefs.vpsApiBaseUrl ?: error("Serveur VPS non configuré.")
        val path = enrollmentDownloadUrl(enrollCommand, base).removePrefix(base)
        validateEnrollmentScript(exchange(if (automaticFailover) path else "$path?scheduler=no", null), automaticFailover)
    }

    /** POST [body] (GET without one) to [path] and the reply's text; an unreachable server gives [VpsUnreachableException]. */
    private suspend fun exchange(path: String, body: String?): String {
        val base = prefs.vpsApiBaseUrl ?: error("Serveur VPS non configuré.")
        val response = try {
            if (body == null) http.get(base + path) { prefs.vpsApiToken?.let { bearerAuth(it) } }
            else http.post(base + path) {
                prefs.vpsApiToken?.let { bearerAuth(it) }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: IOException) {
            throw VpsUnreachableException("Serveur VPS injoignable", e)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            val message = runCatching { json.decodeFromString(VpsApiError.serializer(), text).error }.getOrNull()
                ?.ifBlank { null } ?: "HTTP ${response.status.value}"
            if (response.status.value == 401) throw VpsAuthException(message)
            throw VpsHttpException(response.status.value, message)
        }
        return text
    }
}
