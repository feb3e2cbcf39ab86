/*
 * Lenient JSON readers that build a CloudRouter from a loosely shaped router object. Each field
 * tries several alternative key spellings in order and takes the first usable value. Blank text
 * and the literal string "null" count as absent, and typed readers also parse text.
 * ObteLinApiClient is the HTTP client of the cloud API at prefs.cloudBaseUrl, with the session
 * token of prefs.cloudToken as bearer.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.isBareIpv4
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

internal fun JsonElement.asObj(): JsonObject? = this as? JsonObject

internal fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

internal fun JsonObject.arr(key: String): JsonArray? = get(key) as? JsonArray

/**
 * Non-primitive values are skipped; the result is empty when no key matches.
 */
internal fun JsonObject.str(vararg keys: String): String {
    for (key in keys) {
        val v = (get(key) as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (v.isNotBlank() && v != "null") return v
    }
    return ""
}

// Prefers a bare IPv4 address among the known gateway host keys, else the first non-blank one.
internal fun JsonObject.preferredGatewayHost(): String {
    val candidates = listOf("vps_host", "gateway_host", "gatewayHost", "vpn_host", "public_host")
        .mapNotNull { key -> (get(key) as? JsonPrimitive)?.contentOrNull?.trim() }
        .filter { it.isNotBlank() && it != "null" }
    return candidates.firstOrNull { isBareIpv4(it) } ?: candidates.firstOrNull().orEmpty()
}

/**
 * A missing key, a non-primitive value or any unrecognized text gives default; the text forms are
 * matched case-insensitively.
 */
internal fun JsonObject.bool(key: String, default: Boolean = false): Boolean {
    val el = get(key) as? JsonPrimitive ?: return default
    el.booleanOrNull?.let { return it }
    return when (el.contentOrNull?.trim()?.lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> default
    }
}

/**
 * A 0 or negative value falls through to the next key, and numeric strings such as "2200" are
 * parsed too.
 */
private fun JsonObject.intVal(vararg keys: String): Int {
    for (key in keys) {
        val prim = get(key) as? JsonPrimitive ?: continue
        val n = prim.intOrNull ?: prim.contentOrNull?.trim()?.toIntOrNull()
        if (n != null && n > 0) return n
    }
    return 0
}

internal fun JsonObject.toCloudRouter(fallbackGw: String?): CloudRouter {
    // Only the first of these nested objects that is present is searched, even if it holds no
    // port.
    val nested = obj("remote") ?: obj("dnat") ?: obj("ports") ?: obj("remote_ports")
    fun portFor(obj: JsonObject, service: String): Int {
        val direct = obj.intVal(
            "remote_${service}_port", "remote${service.replaceFirstChar { c -> c.uppercase() }}Port",
            "public_${service}_port", "dnat_${service}_port", "vpn_${service}_port"
        )
        if (direct > 0) return direct
        // The bare service name is tried only here, so remote { "ssh": 2222 } gives remoteSshPort
        // 2222; 0 means no port.
        return nested?.intVal(
            "remote_${service}_port", "remote${service.replaceFirstChar { c -> c.uppercase() }}Port",
            "public_${service}_port", "dnat_${service}_port", "vpn_${service}_port", service
        ) ?: 0
    }
    return CloudRouter(
        id = str("id", "router_id"),
        name = str("name", "router_name", "identity"),
        localHost = str("local_host", "localHost", "lan_host", "address", "lan"),
        gatewayHost = preferredGatewayHost().ifBlank { fallbackGw.orEmpty() },
        tunnelIp = str("tunnel_ip", "tunnelIp", "wg_ip", "wireguard_ip"),
        hasTunnel = bool("has_tunnel") || bool("hasTunnel") || str("tunnel_ip", "tunnelIp", "wg_ip", "wireguard_ip").isNotBlank(),
        online = bool("online"),
        remoteApiPort = portFor(this, "api"),
        remoteWinboxPort = portFor(this, "winbox"),
        remoteSshPort = portFor(this, "ssh"),
        remoteWebPort = portFor(this, "web"),
    )
}

/**
 * Cloud API client: JSON over HTTP against [AppPreferences.cloudBaseUrl]. The session token is
 * kept in [AppPreferences.cloudToken] and sent as bearer. A reply outside 2xx becomes a failure
 * with the server's [ApiError] text; 401 gives [CloudAuthException].
 */
class ObteLinApiClient(private val prefs: AppPreferences) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http = HttpClient(CIO) { install(ContentNegotiation) { json(json) } }

    fun isLoggedIn(): Boolean = prefs.cloudToken != null

    /** Takes [token] as the session token (a saved account's). */
    fun adoptToken(token: String) { prefs.cloudToken = token }

    /**
     * POST /auth/login: signs in by e-mail from this device; the answered token becomes the session
     * token. An answer that asks for verification gives [CloudVerifyRequiredException].
     */
    suspend fun loginEmail(email: String, password: String): Result<AuthResponse> =
        call<AuthResponse>(HttpMethod.Post, "/auth/login", json.encodeToString(EmailLoginRequest(email.trim(), password, prefs.deviceId())))
            .mapCatching { r ->
                if (r.needsVerification) throw CloudVerifyRequiredException(r.email.ifBlank { email }, "Adresse e-mail à vérifier avant la connexion")
                r.also { prefs.cloudToken = it.token }
            }

    /** GET /auth/me: the signed-in user and subscription. */
    suspend fun me(): Result<MeResponse> = call(HttpMethod.Get, "/auth/me")

    /** POST /auth/logout, then the token is dropped whatever the answer. */
    suspend fun logout(): Result<SimpleOk> =
        (if (isLoggedIn()) call<SimpleOk>(HttpMethod.Post, "/auth/logout") else Result.success(SimpleOk()))
            .also { prefs.cloudToken = null }

    /** POST /backup: stores the backup blob of this account. */
    suspend fun pushBackup(payload: String, deviceId: String, version: Int): Result<BackupPushResponse> =
        call(HttpMethod.Post, "/backup", json.encodeToString(BackupPushRequest(payload, deviceId, version)))

    /** GET /backup: the account's backup blob, payload null when none. */
    suspend fun pullBackup(): Result<BackupPullResponse> = call(HttpMethod.Get, "/backup")

    /** GET /routers: the account's cloud routers. */
    suspend fun routers(): Result<RoutersResponse> = call(HttpMethod.Get, "/routers")

    /** POST /routers: registers a router. */
    suspend fun createRouter(request: CreateRouterRequest): Result<CreateRouterResponse> =
        call(HttpMethod.Post, "/routers", json.encodeToString(request))

    /** POST /routers/delete: removes a router record. */
    suspend fun deleteRouter(request: DeleteRouterRequest): Result<SimpleOk> =
        call(HttpMethod.Post, "/routers/delete", json.encodeToString(request))

    /** POST /app/ping: anonymous install heartbeat. */
    suspend fun appPing(request: AppPingRequest): Result<SimpleOk> = call(HttpMethod.Post, "/app/ping", json.encodeToString(request))

    /** GET /app/version: the latest published app version. */
    suspend fun latestAppVersion(): Result<AppVersionInfo> = call(HttpMethod.Get, "/app/version")

    private suspend inline fun <reified T> call(method: HttpMethod, path: String, body: String? = null): Result<T> =
        runCatching {
            val response = http.request(prefs.cloudBaseUrl + path) {
                this.method = method
                prefs.cloudToken?.let { bearerAuth(it) }
                if (body != null) { contentType(ContentType.Application.Json); setBody(body) }
            }
            if (!response.status.isSuccess()) {
                val text = response.bodyAsText()
                val message = runCatching { json.decodeFromString(ApiError.serializer(), text).error }.getOrNull()
                    ?.ifBlank { null } ?: "HTTP ${response.status.value}"
                if (response.status.value == 401) throw CloudAuthException(message)
                error(message)
            }
            response.body<T>()
        }
}
