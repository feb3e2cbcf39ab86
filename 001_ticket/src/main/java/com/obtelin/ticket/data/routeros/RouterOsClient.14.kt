/*
 * Builds a preconfigured Ktor HTTP client for reaching a router over HTTP(S), and formats minute
 * counts as RouterOS-style durations. The client's base URL comes from the RouterConfig's TLS
 * flag, API host and port. It sends Basic credentials with every request and decodes JSON
 * leniently. Non-2xx responses are returned to the caller instead of thrown.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class RouterOsClient : MikrotikClient {

    private var router: RouterConfig? = null

    companion object {
        /** Build the default Basic-Auth HTTP client used to reach a router. */
        fun defaultHttpClient(router: RouterConfig): HttpClient {
            val scheme = if (router.useTls) "https" else "http"
            // A configured port of 0 or a raw API port (8728/8729) is not an HTTP port,
            // so use the router's webfig port for this host instead.
            val host = router.apiHost()
            val port = when (router.port) {
                0, 8728, 8729 -> router.portForHost(host, RouterProtocol.WEBFIG)
                else -> router.port
            }
            val baseUrl = "$scheme://$host:$port"
            return HttpClient {
                // Non-2xx responses come back as normal responses, so callers must check the
                // status themselves.
                expectSuccess = false
                install(ContentNegotiation) {
                    json(Json {
                        // Lets responses that carry extra fields decode into models that declare
                        // fewer properties.
                        ignoreUnknownKeys = true
                        isLenient = true
                    })
                }
                install(Logging) { level = LogLevel.INFO }
                install(Auth) {
                    basic {
                        credentials {
                            BasicAuthCredentials(username = router.username, password = router.password)
                        }
                        // Sends the Authorization header with every request up front instead of
                        // waiting for a 401 challenge first.
                        sendWithoutRequest { true }
                    }
                }
                defaultRequest {
                    url(baseUrl)
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                }
            }
        }

        /** Format minutes into a compact RouterOS-style duration string. */
        fun formatDuration(minutes: Long): String {
            // Example: 1500 minutes gives h=25, m=0, d=1, hh=1, which formats as "1d1h".
            val h = minutes / 60
            val m = minutes % 60
            val d = h / 24
            val hh = h % 24
            return buildString {
                if (d > 0) append("${d}d")
                if (hh > 0) append("${hh}h")
                // Only a zero-minute part is skipped, so 120 minutes gives "2h". The isEmpty check
                // makes 0 minutes give "0m" rather than an empty string.
                if (m > 0 || isEmpty()) append("${m}m")
            }
        }
    }
}
