/*
 * Keeps one Ktor client per router target and routes every REST request through it. connect builds
 * the client from the injected factory, and each request helper gets it through requireClient, so
 * connect must come before any call and calls made after disconnect throw. getRows turns JSON
 * replies into rows of string fields. patchSet and putAdd send JSON bodies and turn any
 * non-success status into an exception that carries the status and the response text.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterService
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.domain.model.Ticket
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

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
        if (!response.status.isSuccess()) error("$path: ${response.status} ${response.bodyAsText()}")
        return asRows(response.body<JsonElement>())
    }

    private fun asRows(parsed: JsonElement): List<Map<String, String>> {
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
        val response = requireClient().delete("$path/$id")
        if (!response.status.isSuccess()) error("$path remove: ${response.status} ${response.bodyAsText()}")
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

    // ---- PERFILES HOTSPOT (Tarifas -> /ip/hotspot/user/profile) ----
    override suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>> = runCatching {
        getRows("/rest/ip/hotspot/user/profile").map { row ->
            HotspotProfileDto(
                id = row[".id"],
                name = row["name"],
            )
        }
    }

    override suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> = runCatching {
        // Without a stored router name, a name is built from the plan id, e.g. id "a1b2c3d4e5f6"
        // gives "obtelin-a1b2c3d4"; ids shorter than eight characters are used whole.
        val name = plan.routerProfileName ?: "obtelin-${plan.id.take(8)}"
        val payload = buildJsonObject {
            hotspotPlanProfileFields(plan, name).forEach { (key, value) -> put(key, value) }
        }
        // Actualiza el perfil si ya existe uno con el mismo nombre; si no, lo crea.
        val existing = getRows("/rest/ip/hotspot/user/profile")
            .find { it["name"] == name }
        // With several rows of the same name, find picks the first, so only that profile is
        // updated.
        val internalId = existing?.get(".id")
        if (internalId != null) {
            patchSet("/rest/ip/hotspot/user/profile", internalId, payload)
        } else {
            putAdd("/rest/ip/hotspot/user/profile", payload)
        }
        // The name is returned even when it was generated, so callers learn the profile name that
        // was actually used.
        name
    }

    // ---- USUARIOS TEMPORALES HOTSPOT (Tickets -> /ip/hotspot/user) ----
    override suspend fun createHotspotUser(
        ticket: Ticket,
        profileName: String,
        comment: String,
        limitUptime: String,
        dataLimitBytes: Long?,
        hotspotServer: String,
    ): Result<Unit> = runCatching {
        val userConfigs = hotspotTicketFields(
            ticket = ticket,
            profile = profileName,
            comment = comment,
            uptime = limitUptime,
            bytes = dataLimitBytes,
            server = hotspotServer,
        )

        val payload = buildJsonObject { userConfigs.forEach { (key, value) -> put(key, value) } }
        putAdd("/rest/ip/hotspot/user", payload)
    }

    override suspend fun deleteHotspotUser(username: String): Result<Unit> = runCatching {
        // Sin usuario con ese nombre no hay nada que borrar.
        val found = getRows("/rest/ip/hotspot/user").find { it["name"] == username }
        // A missing user, or a row without ".id", ends with success rather than an error.
        val id = found?.get(".id") ?: return@runCatching
        deleteId("/rest/ip/hotspot/user", id)
    }


    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> = runCatching {
        val fileName = "hotspot/$relativePath"
        // Matching uses the full name under the hotspot folder, so relativePath "login.html"
        // matches the row "hotspot/login.html". Only the first match is used.
        val existing = getRows("/rest/file").firstOrNull { it["name"] == fileName }
        val payload = buildJsonObject { put("contents", content) }
        // Si el archivo ya existe se sobrescribe su contenido; si no, se crea.
        if (existing?.get(".id") != null) {
            // The !! cannot throw, because the check above confirmed that .id is non-null.
            patchSet("/rest/file", existing[".id"]!!, payload)
        } else {
            // Creation must also send the name, because a new file has no id to target.
            putAdd(
                "/rest/file",
                buildJsonObject {
                    put("name", fileName)
                    put("contents", content)
                }
            )
        }
    }

    override suspend fun systemResource(): Result<SystemResource> = runCatching {
        // If a read returns no rows, an empty map is used so the defaults apply; a missing
        // identity gives the name "MikroTik".
        val r = getRows("/rest/system/resource").firstOrNull() ?: emptyMap()
        val id = getRows("/rest/system/identity").firstOrNull() ?: emptyMap()
        SystemResource(
            id["name"] ?: "MikroTik",
            r["version"] ?: "",
            r["board-name"] ?: "",
            r["uptime"] ?: "",
            (r["cpu-load"] ?: "0").toIntOrNull() ?: 0,
            (r["free-memory"] ?: "0").toLongOrNull() ?: 0L,
            (r["total-memory"] ?: "0").toLongOrNull() ?: 0L,
            (r["free-hdd-space"] ?: "0").toLongOrNull() ?: 0L,
            (r["total-hdd-space"] ?: "0").toLongOrNull() ?: 0L
        )
    }

    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> = runCatching {
        getRows("/rest/ip/hotspot/active").map {
            HotspotActiveUser(
                it[".id"] ?: "",
                it["user"] ?: "",
                it["address"] ?: "",
                it["mac-address"] ?: "",
                it["uptime"] ?: "",
                (it["bytes-in"] ?: "0").toLongOrNull() ?: 0L,
                (it["bytes-out"] ?: "0").toLongOrNull() ?: 0L
            )
        }
    }

    override suspend fun removeActiveUser(id: String): Result<Unit> = runCatching {
        // The id is the .id string from an activeUsers entry.
        deleteId("/rest/ip/hotspot/active", id)
    }

    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = runCatching {
        // Each row is read as a map of strings. Missing fields become empty, disabled is true only
        // for the exact string "true", and absent or non-numeric byte counters become 0L, so "abc"
        // gives 0L.
        getRows("/rest/ip/hotspot/user").map { u ->
            HotspotUserInfo(
                id = u[".id"].orEmpty(),
                name = u["name"].orEmpty(),
                profile = u["profile"].orEmpty(),
                disabled = u["disabled"] == "true",
                comment = u["comment"].orEmpty(),
                uptime = u["uptime"].orEmpty(),
                bytesIn = u["bytes-in"]?.toLongOrNull() ?: 0L,
                bytesOut = u["bytes-out"]?.toLongOrNull() ?: 0L
            )
        }
    }

    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> = runCatching {
        patchSet("/rest/ip/hotspot/user", id, buildJsonObject {
            // The flag is sent as the string "true" or "false", the same form the read above
            // parses.
            put("disabled", if (disabled) "true" else "false")
        })
    }

    override suspend fun removeUser(id: String): Result<Unit> = runCatching {
        deleteId("/rest/ip/hotspot/user", id)
    }

    // -------------------------------------------------------------------------
    // Descubrimiento de equipos conectados (/ip/neighbor + /ip/arp + /ip/dhcp-server/lease).
    // Cada consulta que falla se trata como lista vacía.
    // -------------------------------------------------------------------------
    override suspend fun discoverDevices(): Result<List<NetDevice>> = runCatching {
        // Each lookup is isolated, so one failing endpoint becomes an empty list instead of
        // failing the whole discovery.
        val neighbors = runCatching { getRows("/rest/ip/neighbor") }.getOrElse { emptyList() }
        val arps = runCatching { getRows("/rest/ip/arp") }.getOrElse { emptyList() }
        val leases = runCatching { getRows("/rest/ip/dhcp-server/lease") }.getOrElse { emptyList() }
        mergeNetDevices(neighbors, arps, leases)
    }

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
        if (!response.status.isSuccess()) error("/rest/ping: ${response.status} ${response.bodyAsText()}")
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

    /**
     * Lanza un ping desde el router vía `/rest/ping` (REST) y devuelve el
     * resumen agregado.
     */
    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = runCatching {
        val reply = requireClient().post("/rest/ping") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("address", address)
                // The count is sent as a JSON string, not a number.
                put("count", count.toString())
            })
        }
        if (!reply.status.isSuccess()) error("/rest/ping: ${reply.status} ${reply.bodyAsText()}")
        val response: JsonElement = reply.body()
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

    override suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit> = runCatching {
        // NAT masquerade vers le WAN ; si la lecture des règles échoue, on ajoute la règle
        val nat = runCatching { getRows("/rest/ip/firewall/nat") }.getOrDefault(emptyList())
        // A masquerade rule with a blank out-interface also counts as a match, so no second rule
        // is added alongside it.
        val masqExists = nat.any {
            it["action"] == "masquerade" &&
                it["chain"] == "srcnat" &&
                (it["out-interface"] == wanInterface || it["out-interface"].isNullOrBlank())
        }
        if (!masqExists) {
            putAdd("/rest/ip/firewall/nat", buildJsonObject {
                put("chain", "srcnat")
                put("action", "masquerade")
                put("out-interface", wanInterface)
                put("comment", "NAT sortie Internet (Acme)")
            })
        }
        // DNS du routeur : serveurs amont et requêtes distantes autorisées
        postSet("/rest/ip/dns", buildJsonObject {
            put("servers", dnsServers)
            put("allow-remote-requests", "yes")
        })
    }

    override suspend fun countActiveUsers(): Result<Int> = runCatching {
        // A read failure gives a failed Result, not a count of zero.
        getRows("/rest/ip/hotspot/active").size
    }

    // Sets up the gateway address, DHCP pool, DHCP server, DHCP network, hotspot profile and
    // hotspot server on the router, one logged step at a time. Any failing step fails the result.
    override suspend fun provisionHotspot(
        iface: String, gatewayIp: String, poolStart: String, poolEnd: String,
        dnsName: String, hotspotName: String, loginBy: String,
    ): Result<List<String>> = runCatching {
        val log = mutableListOf<String>()
        val ep = "/rest/ip/hotspot"
        val poolName = "pool-netzone"
        val profileName = "hs-netzone"
        val network = gatewayIp.substringBeforeLast('.') + ".0/24"

        provisionHotspotStep(this,log,"Adresse passerelle $gatewayIp/24 sur $iface") {
            val ex = getRows("/rest/ip/address").any { (it["interface"] == iface) && (it["address"]?.startsWith("$gatewayIp/") == true) }
            if (!ex) putAdd("/rest/ip/address", buildJsonObject { put("address","$gatewayIp/24"); put("interface",iface); put("comment","Passerelle zone WiFi (NetZone)") })
        }
        provisionHotspotStep(this,log,"Pool DHCP $poolStart-$poolEnd") {
            val ex = getRows("/rest/ip/pool").firstOrNull { it["name"] == poolName }
            val body = buildJsonObject { put("name",poolName); put("ranges","$poolStart-$poolEnd") }
            // When a pool with this name exists, its .id is patched, so a rerun replaces the
            // range; otherwise a new pool is added.
            ex?.get(".id")?.let { patchSet("/rest/ip/pool", it, body) } ?: putAdd("/rest/ip/pool", body)
        }
        provisionHotspotStep(this,log,"Serveur DHCP") {
            // An existing server with this name is left unchanged, even if its interface differs.
            val ex = getRows("/rest/ip/dhcp-server").any { it["name"] == "dhcp-netzone" }
            if (!ex) putAdd("/rest/ip/dhcp-server", buildJsonObject { put("name","dhcp-netzone"); put("interface",iface); put("address-pool",poolName); put("lease-time","1h"); put("disabled","false") })
        }
        provisionHotspotStep(this,log,"Reseau DHCP $network") {
            // The match is on the exact address string, so the same subnet written another way
            // would be added again.
            val ex = getRows("/rest/ip/dhcp-server/network").any { it["address"] == network }
            if (!ex) putAdd("/rest/ip/dhcp-server/network", buildJsonObject { put("address",network); put("gateway",gatewayIp); put("dns-server",gatewayIp) })
        }
        provisionHotspotStep(this,log,"Profil hotspot ($loginBy)") {
            val ex = getRows("/rest/ip/hotspot/profile").firstOrNull { it["name"] == profileName }
            val body = buildJsonObject { put("name",profileName); put("hotspot-address",gatewayIp); put("dns-name",dnsName); put("login-by",loginBy); put("html-directory","hotspot") }
            ex?.get(".id")?.let { patchSet("/rest/ip/hotspot/profile", it, body) } ?: putAdd("/rest/ip/hotspot/profile", body)
        }
        provisionHotspotStep(this,log,"Serveur hotspot \"$hotspotName\"") {
            // Only the name is compared, so an existing server keeps its old interface and
            // profile.
            val ex = getRows(ep).any { it["name"] == hotspotName }
            if (!ex) putAdd(ep, buildJsonObject { put("name",hotspotName); put("interface",iface); put("address-pool",poolName); put("profile",profileName); put("disabled","false") })
        }
        log
    }

    /**
     * Installe l'expiration cote routeur : script on-login du profil et scheduler
     * de garde "jpc-guard" qui purge selon [retentionDays].
     *
     * @param profileName       Nom du profil hotspot sur le routeur.
     * @param validity          Duree du forfait, transmise au script on-login.
     * @param price             Prix d'achat, transmis au script on-login.
     * @param sellingPrice      Prix de revente, transmis au script on-login.
     * @param lockUser          Option de verrouillage transmise au script on-login.
     * @param notice            Option de notification transmise au script on-login.
     * @param retentionDays     Duree de conservation utilisee par la garde.
     */
    override suspend fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        retentionDays: Int,
    ): Result<Unit> = runCatching {
        // ── 1. User-profile : on-login ─────────────────────────
        val existing = getRows("/rest/ip/hotspot/user/profile")
        // The match is on the exact name; if several rows share it, the first one wins.
        val profileRow = existing.firstOrNull { it["name"] == profileName }
        // A missing profile or id throws here, before any write, so a failure leaves the router
        // unchanged.
        val profileId = profileRow?.get(".id")
            ?: error("Profil $profileName introuvable sur le routeur")

        // shared-users pour calculer prixuser dans le script
        val sharedUsers = profileRow["shared-users"]?.toIntOrNull() ?: 1

        // Script on-login genere par MikrotikScripts.
        val onLogin = MikrotikScripts.onLogin(validity, price, sellingPrice, lockUser, notice, sharedUsers)
        // Only the on-login field is sent, so the profile's other settings stay as they are.
        patchSet("/rest/ip/hotspot/user/profile", profileId, buildJsonObject {
            put("on-login", onLogin)
        })

        // ── 2. Scheduler garde de purge (autonome sur routeur) ──────────────
        val grdScript   = MikrotikScripts.guard(retentionDays)
        val grdComment  = MikrotikScripts.guardComment(retentionDays)

        // Garde : mise a jour si elle differe de l'attendu, sinon creation si absente.
        val schedulers = getRows("/rest/system/scheduler")
        val guardRow = schedulers.firstOrNull { it["name"] == "jpc-guard" }
        val guardId  = guardRow?.get(".id")
        // A row without an ".id" cannot be patched, so it falls through to the add branch.
        if (guardRow != null && guardId != null) {
            // A change in retentionDays changes the expected script and comment. A disabled guard
            // also counts as drift, so a guard turned off by hand is turned back on.
            val drift = guardRow["comment"] != grdComment ||
                guardRow["disabled"] == "true" ||
                guardRow["on-event"] != grdScript
            // The patch also resets the interval to one minute, which restores the full expected
            // state.
            if (drift) patchSet("/rest/system/scheduler", guardId, buildJsonObject {
                put("interval", "1m"); put("on-event", grdScript)
                put("comment", grdComment); put("disabled", "false")
            })
        } else {
            // A start-time of "startup" means the new guard starts again after a reboot and then
            // runs every minute.
            putAdd("/rest/system/scheduler", buildJsonObject {
                put("name", "jpc-guard"); put("start-time", "startup")
                put("interval", "1m");   put("on-event", grdScript)
                put("comment", grdComment)
            })
        }

        // Suppression des scheduleurs d'expiration ('exp-') de ce profil.
        schedulers.filter { it["name"] == "exp-$profileName" }
            .mapNotNull { it[".id"] }
            .forEach { sid -> runCatching { deleteId("/rest/system/scheduler", sid) } } // echec ignore
    }

    /**
     * The call sends a single set request with only the name field.
     */
    override suspend fun setIdentity(name: String): Result<Unit> = runCatching {
        postSet("/rest/system/identity", buildJsonObject { put("name", name) })
    }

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

    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = runCatching {
        // Missing keys become empty strings, with two exceptions: shared-users defaults to 1, and
        // limit-bytes-total becomes null when it is absent or not a whole number, so "abc" gives
        // null.
        getRows("/rest/ip/hotspot/user/profile").map { row ->
            HotspotUserProfile(
                id = row[".id"].orEmpty(),
                name = row["name"].orEmpty(),
                rateLimit = row["rate-limit"].orEmpty(),
                sharedUsers = row["shared-users"] ?: "1",
                sessionTimeout = row["session-timeout"].orEmpty(),
                limitBytesTotal = row["limit-bytes-total"]?.toLongOrNull(),
                onLogin = row["on-login"].orEmpty(),
            )
        }
    }

    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = runCatching {
        val fields = hotspotUserProfileFields(profile)
        val payload = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        // A blank id means the profile is not on the router yet, so it is created; otherwise the
        // row with that id is updated.
        if (profile.id.isBlank()) {
            putAdd("/rest/ip/hotspot/user/profile", payload)
        } else {
            patchSet("/rest/ip/hotspot/user/profile", profile.id, payload)
        }
    }

    override suspend fun deleteUserProfile(id: String): Result<Unit> = runCatching {
        deleteId("/rest/ip/hotspot/user/profile", id)
    }

    override suspend fun listTable(
        path: String,
        filters: Map<String, String>,
    ): Result<List<Map<String, String>>> = runCatching {
        // The path is appended directly, so it needs a leading slash: "/ip/pool" becomes
        // "/rest/ip/pool".
        val rows = getRows("/rest$path")
        if (filters.isEmpty()) {
            rows
        } else {
            // All filters must match exactly; a row that lacks a filter key gives null for it and
            // is dropped.
            rows.filter { row -> filters.all { (k, v) -> row[k] == v } }
        }
    }

    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        // Every value is sent as a JSON string.
        val payload = buildJsonObject { params.forEach { (k, v) -> put(k, v) } }
        putAdd("/rest$path", payload)
    }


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

    /** Like [runCommand], and returns the rows that the router answers to the POST. */
    override suspend fun call(path: String, params: Map<String, String>): Result<List<Map<String, String>>> = runCatching {
        val r = requireClient().post("/rest$path") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { params.forEach { (k, v) -> put(k, v) } })
        }
        if (!r.status.isSuccess()) throw IllegalStateException("$path: ${r.status} ${r.bodyAsText()}")
        asRows(r.body<JsonElement>())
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
