/*
 * Keeps at most one open router session and runs every operation through it while holding a mutex,
 * so calls never overlap. connect only records the target; the socket is opened lazily by session,
 * which reuses the persistent session or races all endpoints from orderedEndpoints. A race runs up
 * to three passes with backoff. The winning host is saved in preferredHost and routeCache so it
 * gets a head start next time. disconnect clears the target, closes the socket and cancels any
 * race still running.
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
import com.obtelin.ticket.domain.model.RouterService
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.RawSocket
import com.obtelin.ticket.platform.openSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Holds the connection state, the connect and disconnect entry points, and the
// logic that races several router endpoints to open a session.
/**
 * Client MikroTik RouterOS API (port 8728, ou 8729 avec TLS).
 *
 * Responsabilités :
 *  - créer ou mettre à jour les profils `hotspot profile` à partir des
 *    [InternetPlan]
 *  - créer les utilisateurs `hotspot user` qui correspondent aux tickets
 *
 * Les endpoints candidats sont essayés en commençant par [preferredHost]
 * lorsqu'il en fait partie. Timeouts adaptés LAN / distant.
 */
@OptIn(kotlin.ExperimentalUnsignedTypes::class)
class RouterOsApiClient(
    private val routeCache: RouteCache = RouteCache.None,
) : MikrotikClient {

    @Volatile private var config: RouterConfig? = null
    private val ioScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Host that last won a race, or the cached one loaded on connect; raceConnect delays every
     * other host.
     */
    @Volatile private var preferredHost: String? = null
    private val connectionMutex = Mutex()

    /**
     * The winning session, reused until a transport error, a target change or disconnect closes
     * it.
     */
    @Volatile private var persistent: Winner? = null

    val lastConnectedHost: String? get() = preferredHost

    override fun connect(router: RouterConfig) {
        // Only a change of connection target reloads the preferred host and drops the open socket;
        // reconnecting to the same target keeps the live session.
        val sameTarget = config?.sameConnectionTarget(router) == true
        config = router
        if (!sameTarget) {
            // A blank cached value counts as no preference.
            preferredHost = routeCache.get(hostKey(router))?.takeIf { it.isNotBlank() }
            closePersistent()
        }
    }

    override fun disconnect() {
        config = null
        preferredHost = null
        closePersistent()
        // Cancels in-flight race coroutines while leaving the scope usable for later connects.
        ioScope.coroutineContext[Job]?.cancelChildren()
    }

    private fun closePersistent() {
        persistent?.let { runCatching { it.socket.close() } }
        persistent = null
    }

    /**
     * One cache entry per router id, so routers never share a preferred host.
     */
    private fun hostKey(router: RouterConfig): String = "rt_host_${router.id}"

    /**
     * Every operation holds connectionMutex for its whole run, including reconnect retries and
     * backoff delays.
     */
    private suspend fun <T> session(block: (Session) -> T): T = connectionMutex.withLock {
        withContext(Dispatchers.Default) {
            val cfg = config ?: error("Routeur non connecte. Appelez connect() d'abord.")

            val cached = persistent
            // Drops a socket opened for an earlier target, in case connect changed the target
            // since it was opened.
            if (cached != null && !cached.target.sameConnectionTarget(cfg)) {
                runCatching { cached.socket.close() }
                persistent = null
            }

            persistent?.let { alive ->
                try {
                    alive.session.operationSafety.begin()
                    return@withContext block(alive.session)
                } catch (e: RouterTransportException) {
                    closePersistent()
                    // A failed reused session falls through to a fresh connection and reruns block
                    // only when retrySafe reports true; otherwise the error propagates.
                    if (!alive.session.operationSafety.retrySafe) throw e
                }
            }

            val endpoints = orderedEndpoints(cfg)
            var lastError: Throwable? = null
            val diag = StringBuilder()
            for (attempt in 0 until CONNECT_PASSES) {
                val winner = raceConnect(cfg, endpoints, diag) { lastError = it }
                if (winner != null) {
                    preferredHost = winner.host
                    routeCache.put(hostKey(cfg), winner.host)
                    persistent = winner
                    try {
                        winner.session.operationSafety.begin()
                        return@withContext block(winner.session)
                    } catch (e: RouterTransportException) {
                        closePersistent()
                        // Errors on a freshly opened session are never retried.
                        throw e
                    }
                }
                // Backoff doubles per pass: 400 ms after the first, 800 ms after the second, none
                // after the third.
                if (attempt < CONNECT_PASSES - 1) delay(RETRY_BASE_DELAY_MS shl attempt)
            }
            throw friendlyUnreachable(cfg, endpoints, lastError, diag.toString())
        }
    }

    private suspend fun raceConnect(
        cfg: RouterConfig,
        endpoints: List<Pair<String, Int>>,
        diag: StringBuilder,
        onError: (Throwable) -> Unit,
    ): Winner? {
        if (endpoints.isEmpty()) return null
        val preferred = preferredHost
        val deferred = CompletableDeferred<Winner?>()
        val guard = Mutex()
        // Counts endpoints still trying; only failures decrement it.
        var outstanding = endpoints.size

        val jobs = endpoints.map { (host, port) ->
            ioScope.launch {
                // Non-preferred endpoints wait a little so the last known good host gets a head start.
                if (preferred != null && host != preferred) {
                    delay(PREFERRED_HEAD_START_MS)
                }
                try {
                    val result = openSession(cfg, host, port)
                    // A session that opens after this job was cancelled is closed and counted as a
                    // failure.
                    if (!isActive) {
                        runCatching { result.socket.close() }
                        throw CancellationException("Connexion abandonnee")
                    }
                    // complete returns false once another endpoint has won or the race has ended,
                    // so this extra socket is closed and one connection stays open.
                    if (!deferred.complete(result)) result.socket.close()
                } catch (e: Throwable) {
                    // Once every endpoint has failed, the deferred completes with null, so await
                    // returns instead of waiting forever.
                    guard.withLock {
                        diag.append("\n- ").append(host).append(':').append(port)
                            .append(" -> ").append(e.simpleType()).append(": ").append(e.message)
                        onError(e)
                        outstanding--
                        if (outstanding == 0) deferred.complete(null)
                    }
                }
            }
        }

        return try {
            deferred.await()
        } finally {
            // Cancels the losers, whether await returned or the caller was cancelled.
            deferred.cancel()
            jobs.forEach { it.cancel() }
        }
    }

    /**
     * Opens [host]:[port], logs in and reads the live identity. A device that answers but is not
     * the configured router is refused with an "Autre routeur" error; the socket is closed on
     * every failure.
     */
    private fun openSession(cfg: RouterConfig, host: String, port: Int): Winner {
        val (connectMs, readMs) = timeoutsFor(cfg, host)
        val raw = openSocket(host, port, connectMs, readMs, cfg.useTls)
        try {
            val session = Session(raw)
            session.login(cfg.username, cfg.password)
            val ident = session.readIdentity()
            if (!cfg.acceptsEndpointIdentity(host, ident)) {
                throw IllegalStateException("Autre routeur sur $host (${ident.identity.ifBlank { ident.serialNumber }})")
            }
            return Winner(session = session, socket = raw, host = host, port = port, target = cfg)
        } catch (e: Throwable) {
            runCatching { raw.close() }
            throw e
        }
    }

    private fun Throwable.simpleType(): String = this::class.simpleName ?: "Throwable"

    private fun orderedEndpoints(cfg: RouterConfig): List<Pair<String, Int>> {
        // A port of zero or below falls back to the default. For example, port 0 with useTls true
        // gives 8729.
        val defaultPort = cfg.port.takeIf { it > 0 } ?: if (cfg.useTls) DEFAULT_PORT_TLS else DEFAULT_PORT
        // With no candidate endpoints, the result is a single pair of apiHost and the default
        // port.
        val endpoints = cfg.candidateEndpoints().ifEmpty {
            listOf(cfg.apiHost() to defaultPort)
        }
        val preferred = preferredHost
        // Example: with endpoints A, B, C and preferredHost B, the result is B, A, C. Every entry
        // for the preferred host moves to the front and the rest keep their order. If the
        // preferred host is absent, the list is returned unchanged.
        if (preferred != null && endpoints.any { it.first == preferred }) {
            return endpoints.filter { it.first == preferred } + endpoints.filter { it.first != preferred }
        }
        return endpoints
    }

    private fun friendlyUnreachable(
        cfg: RouterConfig,
        endpoints: List<Pair<String, Int>>,
        lastError: Throwable?,
        diag: String = "",
    ): Throwable {
        // An IllegalStateException whose message starts with "Autre routeur" is returned with that
        // message as is, ahead of every other case.
        val identityMismatch = (lastError as? IllegalStateException)?.message
            ?.takeIf { it.startsWith("Autre routeur") }
        if (identityMismatch != null) return RouterUnreachableException(identityMismatch, lastError)
        // L'API a répondu mais a refusé l'authentification : ce n'est PAS un problème de joignabilité.
        // On distingue pour orienter l'utilisateur (identifiants) plutôt que de dire « injoignable ».
        val authRefused = diag.contains("Identifiants refuses", true) ||
            lastError?.message?.contains("Identifiants refuses", true) == true
        // The match ignores case and checks both the diagnostic text and the last error's message.
        if (authRefused) {
            val suffix = if (diag.isNotBlank()) "\n\n⚙ Diagnostic: $diag" else ""
            return RouterUnreachableException(
                "Le routeur repond mais refuse la connexion : nom d'utilisateur ou mot de passe incorrect. " +
                    "Verifiez les identifiants enregistres pour ce routeur." +
                    suffix,
                lastError,
            )
        }
        // The remote wording is chosen when any tried host is the gateway host or equals the
        // trimmed remoteHost.
        val remoteAttempted = endpoints.any { (host, _) ->
            cfg.isGatewayHost(host) || host == cfg.remoteHost.trim()
        }
        val base = if (remoteAttempted) {
            "Routeur injoignable a distance. Le tunnel VPN est peut-etre en cours de montee — " +
                "patientez quelques secondes puis reessayez. Verifiez aussi que le routeur est " +
                "allume et connecte a Internet."
        } else {
            "Routeur injoignable. Verifiez qu'il est allume et sur le meme reseau, " +
                "ou activez l'acces distant (VPN) pour le joindre depuis n'importe ou."
        }
        // The diagnostic is appended after a blank line only when it is not blank.
        val suffix = if (diag.isNotBlank()) "\n\n⚙ Diagnostic: $diag" else ""
        return RouterUnreachableException(base + suffix, lastError)
    }

    /**
     * Returns one pair for local hosts (6000, 8000) and a larger pair for all other hosts (12000,
     * 20000).
     */
    fun timeoutsFor(cfg: RouterConfig, host: String): Pair<Int, Int> =
        if (cfg.isLocalHost(host)) 6000 to 8000 else 12000 to 20000

    override suspend fun testConnection(): Result<RouterIdentity> = runCatching {
        session { api -> identityOf(api) }
    }

    override suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>> = runCatching {
        session { api -> hotspotProfilesOf(api) }
    }

    override suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> = runCatching {
        session { api -> upsertHotspotProfile(plan, api) }
    }

    override suspend fun createHotspotUser(
        ticket: Ticket,
        profileName: String,
        comment: String,
        limitUptime: String,
        dataLimitBytes: Long?,
        hotspotServer: String,
    ): Result<Unit> = runCatching {
        session { api ->
            createHotspotUser(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer, api)
        }
    }

    // Suspending operations that run hotspot user, file, system and active-user calls
    // through a RouterOS session; failures are returned as a failed Result.
    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> =
        runCatching {
            session { s -> setUserDisabled(id, disabled, s) }
            // The trailing Unit makes the runCatching value Unit whatever session returns, which
            // matches the declared Result<Unit>.
            Unit
        }

    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> =
        runCatching {
            // The list produced inside the block is returned through session and becomes the
            // Result value on success.
            session { s ->
                readHotspotUsers(s)
            }
        }

    override suspend fun deleteHotspotUser(username: String): Result<Unit> =
        runCatching { session { s -> deleteHotspotUser(username, s) }; Unit }

    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> =
        runCatching { session { s -> deployHotspotFile(relativePath, content, s) }; Unit }

    override suspend fun systemResource(): Result<SystemResource> =
        runCatching { session { s -> readSystemResource(s) } }

    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> =
        runCatching { session { s -> readActiveUsers(s) } }

    override suspend fun removeActiveUser(id: String): Result<Unit> =
        runCatching { session { s -> removeActiveUser(id, s) }; Unit }

/**
 * Suspend overrides that each run a single call inside a session, wrapping the outcome
 * (or any thrown error) in a Result.
 */
    override suspend fun removeUser(id: String): Result<Unit> = runCatching {
        session { s -> removeUser(id, s) }
        // The session's value is dropped, and Unit is returned explicitly so that the result type
        // stays Result<Unit> whatever session yields.
        Unit
    }

    override suspend fun discoverDevices(): Result<List<NetDevice>> = runCatching {
        // The client passes itself as well as the session to the helper.
        session { s -> discoverDevices(this, s) }
    }

    override suspend fun listInterfaces(): Result<List<NetInterface>> = runCatching {
        session { s -> readInterfaces(s) }
    }

    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = runCatching {
        session { s -> readHotspotServers(s) }
    }

    override suspend fun ping(address: String, count: Int): Result<Int> = runCatching {
        // The Int comes directly from pingReceivedCount, with the address and count passed through
        // unchanged.
        session { s -> pingReceivedCount(address, count, s) }
    }

    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = runCatching {
        session { s -> pingStats(address, count, s) }
    }

    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = runCatching {
        // As with discovery, the client passes itself along with the timezone and server string.
        session { s -> setClock(this, timezone, ntpServers, s) }
    }

    override suspend fun applyNatDns(
        wanInterface: String,
        dnsServers: String
    ): Result<Unit> = runCatching {
        session { client -> applyNatAndDns(wanInterface, dnsServers, client) }
    }

    override suspend fun countActiveUsers(): Result<Int> = runCatching {
        session { client -> countActiveUsers(client) }
    }

    override suspend fun provisionHotspot(
        iface: String,
        gatewayIp: String,
        poolStart: String,
        poolEnd: String,
        dnsName: String,
        hotspotName: String,
        loginBy: String
    ): Result<List<String>> = runCatching {
        session { client ->
            provisionHotspot(gatewayIp, iface, poolStart, poolEnd, loginBy, hotspotName, dnsName, client)
        }
    }

    override suspend fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        retentionDays: Int
    ): Result<Unit> = runCatching {
        // Only the guard script depends on the retention period; it is built before connecting.
        val guard = MikrotikScripts.guard(retentionDays)
        // The comment marks the guard scheduler with the script version and the retention.
        val guardComment = MikrotikScripts.guardComment(retentionDays)

        session { client ->
            enableRouterExpiry(profileName, validity, price, sellingPrice, lockUser, notice, guard, guardComment, client)
        }
    }

    override suspend fun setIdentity(name: String): Result<Unit> = runCatching {
        session { client -> setIdentity(name, client) }
    }

    override suspend fun listServices(): Result<List<RouterService>> = runCatching {
        session { client -> listServices(client) }
    }

    // Each operation runs its work inside a router session; any failure is returned as Result.failure.
    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = runCatching {
        session { s -> setServiceEnabled(id, enabled, s) }
    }

    override suspend fun reboot(): Result<Unit> = runCatching {
        session { s -> reboot(s) }
    }

    override suspend fun backupConfig(name: String): Result<Unit> = runCatching {
        session { s -> backupConfig(name, s) }
    }

    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = runCatching {
        session { s -> listUserProfiles(s) }
    }

    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = runCatching {
        session { s -> saveUserProfileSession(profile, s) }
    }

    override suspend fun deleteUserProfile(id: String): Result<Unit> = runCatching {
        session { s -> deleteUserProfileSession(id, s) }
    }

    /**
     * The path and filters pass through unchanged.
     */
    override suspend fun listTable(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> = runCatching {
        session { s -> listTableSession(path, filters, s) }
    }

    override suspend fun listTableFields(
        path: String,
        filters: Map<String, String>,
        fields: List<String>,
    ): Result<List<Map<String, String>>> = runCatching {
        session { s -> listTableFieldsSession(path, fields, filters, s) }
    }

    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        session { s -> addRowSession(path, params, s) }
    }

    override suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> = runCatching {
        session { s -> setRowSession(path, id, params, s) }
    }

    override suspend fun removeRow(path: String, id: String): Result<Unit> = runCatching {
        session { s -> removeRowSession(path, id, s) }
    }

    override suspend fun runCommand(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        session { s -> runCommandSession(path, params, s) }
    }

    override suspend fun call(path: String, params: Map<String, String>): Result<List<Map<String, String>>> = runCatching {
        session { s -> callSession(path, params, s) }
    }

    /**
     * Runs [verb] on the non-blank, distinct [ids] in chunks of 50, one session per chunk, and
     * returns how many rows were written. A trap fails the whole chunk, so on
     * [RouterOsTrapException] the chunk is re-sent one id per session and only the rows that
     * succeed are counted. Any other failure is rethrown.
     */
    private suspend fun bulk(path: String, verb: String, ids: List<String>, params: Map<String, String>): Int {
        var done = 0
        // For example, 120 distinct non-blank ids become chunks of 50, 50 and 20, and a duplicated
        // id is sent and counted once.
        val chunks = ids.filter { it.isNotBlank() }.distinct().chunked(50)
        chunks.forEach { chunk ->
            val grouped = runCatching { session { bulkChunkSession(path, verb, chunk, params, it) } }
            if (grouped.isSuccess) {
                done += chunk.size
                return@forEach
            }
            val error = grouped.exceptionOrNull()
            if (error is CancellationException) throw error
            // This line is reached only when runCatching failed, so the exception is present.
            if (error !is RouterOsTrapException) throw error!!
            // Per-row retry: a failing row is skipped, cancellation still propagates.
            chunk.forEach { id ->
                val one = runCatching { session { bulkRowSession(path, verb, id, params, it) } }
                if (one.isSuccess) {
                    done++
                } else {
                    (one.exceptionOrNull() as? CancellationException)?.let { throw it }
                }
            }
        }
        return done
    }

    override suspend fun addRowsBatch(path: String, rows: List<Map<String, String>>): Result<List<BatchWriteResult>> {
        // Rows that are never reached keep the Unknown status, so the list returned after a
        // partial failure still has one entry per input row.
        val outcomes = Array<BatchWriteResult>(rows.size) { BatchWriteResult.Unknown }
        if (rows.isEmpty()) return Result.success(emptyList())
        // The whole batch is written in one session. An unreachable router fails the call;
        // any other failure returns the statuses recorded so far (unwritten rows stay Unknown).
        return runCatching {
            session { addRowsBatchSession(rows, outcomes, path, it) }
        }.fold(
            onSuccess = { Result.success(outcomes.toList()) },
            onFailure = { err ->
                when (err) {
                    is CancellationException -> throw err
                    is RouterUnreachableException -> Result.failure(err)
                    else -> Result.success(outcomes.toList())
                }
            },
        )
    }

    /**
     * The count is the number of distinct ids written. Errors other than traps that bulk rethrows
     * come back as a failed Result.
     */
    override suspend fun setRows(path: String, ids: List<String>, params: Map<String, String>): Result<Int> =
        runCatching { bulk(path, "set", ids, params) }

    override suspend fun removeRows(path: String, ids: List<String>): Result<Int> =
        runCatching { bulk(path, "remove", ids, emptyMap()) }

    // Tries each endpoint in order; the first one that logs in and shows an accepted identity runs the command.
    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        withContext(Dispatchers.Default) {
            val cfg = config ?: error("Routeur non connecte. Appelez connect() d'abord.")
            val endpoints = orderedEndpoints(cfg)
            // For example, path `/ip/hotspot/user/remove` with params `{.id=*5}` gives the words
            // `["/ip/hotspot/user/remove", "=.id=*5"]`.
            val words = listOf(path) + params.map { "=${it.key}=${it.value}" }
            var lastError: Throwable? = null
            val diag = StringBuilder()
            for ((host, port) in endpoints) {
                var sock: RawSocket? = null
                var authenticated = false
                try {
                    val (connectMs, readMs) = timeoutsFor(cfg, host)
                    sock = openSocket(host, port, connectMs, readMs, cfg.useTls)
                    val s = Session(sock)
                    s.login(cfg.username, cfg.password)
                    val live = s.readIdentity()
                    if (!cfg.acceptsEndpointIdentity(host, live)) {
                        // Uses the serial number in the message when the identity name is blank.
                        val label = live.identity.ifBlank { live.serialNumber }
                        lastError = IllegalStateException("Autre routeur sur $host ($label)")
                        diag.append("[$host:$port identite '${live.identity}' refusee] ")
                        // The socket is closed and nulled here so the `finally` block does not
                        // close it twice, and the loop moves on to the next endpoint.
                        sock.close()
                        sock = null
                        continue
                    }
                    // Set only after the identity is accepted, so errors thrown from here on are
                    // rethrown by the catch block.
                    authenticated = true
                    preferredHost = host
                    s.talkDetached(words)
                    sock.close()
                    sock = null
                    return@withContext
                } catch (e: Throwable) {
                    // Once logged in, failures belong to the command itself: no fallback to another endpoint.
                    if (authenticated) throw e
                    lastError = e
                    diag.append("[$host:$port ${e::class.simpleName}: ${e.message}] ")
                } finally {
                    // Closes whatever socket is still open on every path; any error from `close`
                    // is swallowed.
                    runCatching { sock?.close() }
                }
            }
            // Reached only when no endpoint ran the command. With an empty endpoint list,
            // `lastError` is still null.
            throw friendlyUnreachable(cfg, endpoints, lastError, diag.toString())
        }
    }

    private fun identityOf(s: Session): RouterIdentity = s.readIdentity()

    private fun hotspotProfilesOf(s: Session): List<HotspotProfileDto> =
        s.talk(listOf("/ip/hotspot/user/profile/print")).map { HotspotProfileDto(id = it[".id"], name = it["name"]) }

    private fun upsertHotspotProfile(plan: InternetPlan, s: Session): String {
        // Falls back to `obtelin-` plus the first 8 characters of the plan id; an id shorter than
        // 8 is used whole.
        val profileName = plan.routerProfileName ?: ("obtelin-" + plan.id.take(8))
        val existing = s.talk(listOf("/ip/hotspot/user/profile/print", "?name=$profileName")).firstOrNull()
        val op = if (existing != null) "set" else "add"
        val words = mutableListOf("/ip/hotspot/user/profile/$op")
        words += hotspotPlanProfileFields(plan, profileName).map { "=${it.key}=${it.value}" }
        // A `set` needs the existing `.id`. If the printed row has none, the set is sent without
        // it.
        if (existing != null) existing[".id"]?.let { words.add("=.id=$it") }
        s.talk(words)
        return profileName
    }

    private fun createHotspotUser(ticket: Ticket, profileName: String, comment: String, limitUptime: String, dataLimitBytes: Long?, hotspotServer: String, s: Session) {
        val fields = hotspotTicketFields(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer)
        s.talk(listOf("/ip/hotspot/user/add") + fields.map { "=${it.key}=${it.value}" })
    }

    private fun deleteHotspotUser(username: String, s: Session) {
        // Returns silently when no user has this name. Only the first match is removed.
        val id = s.talk(listOf("/ip/hotspot/user/print", "?name=$username")).firstOrNull()?.get(".id") ?: return
        s.talk(listOf("/ip/hotspot/user/remove", "=.id=$id"))
    }

    private fun deployHotspotFile(relativePath: String, content: String, s: Session) {
        val fileName = "hotspot/$relativePath"
        // Files cannot be created through this path; only the contents of an existing `hotspot/`
        // file are replaced.
        val existing = s.talk(listOf("/file/print", "?name=$fileName")).firstOrNull()
            ?: throw UnsupportedOperationException("Le fichier $fileName n'existe pas encore sur le routeur. La creation de fichier via l'API n'est pas supportee : televersez d'abord le portail.")
        s.talk(listOf("/file/set", "=.id=${existing[".id"]}", "=contents=$content"))
    }

    /*
     * Cliente MikroTik que habla con RouterOS mediante su API.
     *
     * Esta clase se encarga de cada operación (leer interfaces, descubrir equipos,
     * sistema, hotspot, borrar usuarios, reloj) sobre una [Session] ya abierta.
     *
     * Escritura del reloj: la zona horaria y el NTP se configuran con comandos
     * separados (`/system/clock/set` y `/system/ntp/client/set`). Se prueban varias
     * formas y la primera que RouterOS acepta gana ([setClock]).
     */
    /**
     * Sends both prints as one batch, so lists[0] is the resource reply and lists[1] the identity
     * reply, in the order they are passed. Each result is unwrapped with getOrThrow, so a failure
     * in either aborts the read. An empty reply gives an empty map, so the identity name defaults
     * to "MikroTik" and every number defaults to 0.
     */
    private fun readSystemResource(s: Session): SystemResource {
        val lists = s.readBatch(
            listOf(
                listOf(
                    "/system/resource/print",
                    "=.proplist=version,board-name,uptime,cpu-load,free-memory,total-memory,free-hdd-space,total-hdd-space",
                ),
                listOf("/system/identity/print", "=.proplist=name"),
            ),
        )
        val first = lists[0].getOrThrow().firstOrNull().orEmpty()
        val identity = lists[1].getOrThrow().firstOrNull().orEmpty()
        return SystemResource(
            identity = identity["name"] ?: "MikroTik",
            version = first["version"].orEmpty(),
            boardName = first["board-name"].orEmpty(),
            uptime = first["uptime"].orEmpty(),
            cpuLoadPercent = first["cpu-load"]?.toIntOrNull() ?: 0,
            freeMemory = first["free-memory"]?.toLongOrNull() ?: 0,
            totalMemory = first["total-memory"]?.toLongOrNull() ?: 0,
            freeHdd = first["free-hdd-space"]?.toLongOrNull() ?: 0,
            totalHdd = first["total-hdd-space"]?.toLongOrNull() ?: 0,
        )
    }

    /**
     * The .proplist limits the reply to the fields read below. Byte counters that are absent or
     * not numeric become 0.
     */
    private fun readActiveUsers(s: Session): List<HotspotActiveUser> =
        s.talk(
            listOf(
                "/ip/hotspot/active/print",
                "=.proplist=.id,user,address,mac-address,uptime,bytes-in,bytes-out",
            ),
        ).map {
            HotspotActiveUser(
                id = it[".id"].orEmpty(),
                user = it["user"].orEmpty(),
                address = it["address"].orEmpty(),
                macAddress = it["mac-address"].orEmpty(),
                uptime = it["uptime"].orEmpty(),
                bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0,
                bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0,
            )
        }

    /**
     * The id is the .id value taken from readActiveUsers, passed unchanged into the =.id= word.
     */
    private fun removeActiveUser(id: String, s: Session) {
        s.talk(listOf("/ip/hotspot/active/remove", "=.id=$id"))
    }

    private fun readHotspotUsers(s: Session): List<HotspotUserInfo> =
        s.talk(
            listOf(
                "/ip/hotspot/user/print",
                "=.proplist=.id,name,profile,disabled,comment,uptime,bytes-in,bytes-out",
            ),
        ).map {
            // disabled is true only for the exact string "true"; any other value, or a missing
            // field, reads as enabled.
            HotspotUserInfo(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                profile = it["profile"].orEmpty(),
                disabled = it["disabled"].orEmpty() == "true",
                comment = it["comment"].orEmpty(),
                uptime = it["uptime"].orEmpty(),
                bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0,
                bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0,
            )
        }

    /**
     * The command is sent with yes/no here, while the prints report true/false, which is what
     * readHotspotUsers compares against.
     */
    private fun setUserDisabled(id: String, disabled: Boolean, s: Session) {
        s.talk(
            listOf("/ip/hotspot/user/set", "=.id=$id", "=disabled=${if (disabled) "yes" else "no"}"),
        )
    }

    private fun removeUser(id: String, s: Session) {
        s.talk(listOf("/ip/hotspot/user/remove", "=.id=$id"))
    }

    /**
     * Each of the three sources is read on its own. A failing command yields an empty list, so the
     * remaining results still reach mergeNetDevices.
     */
    private fun discoverDevices(
        client: RouterOsApiClient,
        s: Session,
    ): List<NetDevice> {
        val neighbors = client.runCatching { s.talk(listOf("/ip/neighbor/print")) }.getOrElse { emptyList() }
        val arp = client.runCatching { s.talk(listOf("/ip/arp/print")) }.getOrElse { emptyList() }
        val leases = client.runCatching { s.talk(listOf("/ip/dhcp-server/lease/print")) }.getOrElse { emptyList() }
        return mergeNetDevices(neighbors, arp, leases)
    }

    /**
     * Prints every field. Rows without a name are dropped after mapping, and running or disabled
     * are true only for the exact string "true".
     */
    private fun readInterfaces(s: Session): List<NetInterface> =
        s.talk(listOf("/interface/print"))
            .map { row ->
                NetInterface(
                    name = row["name"].orEmpty(),
                    type = row["type"].orEmpty(),
                    running = row["running"] == "true",
                    disabled = row["disabled"] == "true",
                )
            }
            .filter { it.name.isNotBlank() }

    private fun readHotspotServers(s: Session): List<HotspotServer> {
        val servers = s.talk(listOf("/ip/hotspot/print"))
        // The profile list is optional, so any failure gives an empty list. CancellationException
        // is rethrown first so that cancellation is not swallowed. A failure of the server print
        // above still propagates.
        val profiles = try {
            s.talk(listOf("/ip/hotspot/profile/print"))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            emptyList()
        }
        return mapHotspotServers(servers, profiles)
    }

    /**
     * Counts rows with a non-blank time field as replies. Example: three rows with times plus a
     * summary row without one gives 3. If no row has a time, the highest received counter is used
     * instead, so received values 0, 1, 2 give 2. With no such field at all, the result is 0.
     */
    private fun pingReceivedCount(address: String, count: Int, s: Session): Int {
        val rows = s.talk(listOf("/ping", "=address=$address", "=count=$count"))
        val replyCount = rows.count { !it["time"].isNullOrBlank() }
        return when {
            replyCount > 0 -> replyCount
            else -> rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0
        }
    }

    /**
     * Sends the same ping command as pingReceivedCount and leaves the parsing to parsePingRows,
     * together with the requested address and count.
     */
    private fun pingStats(address: String, count: Int, s: Session): PingStats {
        val rows = s.talk(listOf("/ping", "=address=$address", "=count=$count"))
        return parsePingRows(address, count, rows)
    }

    private fun setClock(
        client: RouterOsApiClient,
        timezone: String,
        ntpServers: String,
        s: Session,
    ) {
        // — Zona horaria —
        // Primero con autodetect desactivado para que el nombre mande; si
        // RouterOS lo rechaza, sólo con el nombre de zona.
        client.runCatching {
            // If this fails, the fallback below runs. A failure there propagates out of setClock,
            // and the NTP step is then skipped.
            s.talk(listOf("/system/clock/set", "=time-zone-autodetect=no", "=time-zone-name=$timezone"))
        }.onFailure {
            s.talk(listOf("/system/clock/set", "=time-zone-name=$timezone"))
        }

        // — NTP —
        // Primero `servers`; si falla, `server-dns-names` en modo unicast;
        // por último, servidores NTP fijos.
        client.runCatching {
            // Three attempts are made in order, and only a failure of the last one escapes. The
            // last attempt uses two fixed addresses rather than ntpServers.
            s.talk(listOf("/system/ntp/client/set", "=enabled=yes", "=servers=$ntpServers"))
        }.onFailure {
            client.runCatching {
                s.talk(
                    listOf(
                        "/system/ntp/client/set",
                        "=enabled=yes",
                        "=mode=unicast",
                        "=server-dns-names=$ntpServers",
                    ),
                )
            }.onFailure {
                s.talk(
                    listOf(
                        "/system/ntp/client/set",
                        "=enabled=yes",
                        "=mode=unicast",
                        "=primary-ntp=162.159.200.1",
                        "=secondary-ntp=216.239.35.0",
                    ),
                )
            }
        }
    }

    /**
     * Adds a srcnat masquerade rule only when none covers the WAN interface, then always writes
     * the DNS servers and turns on remote requests so the router itself answers client DNS
     * queries.
     */
    private fun applyNatAndDns(
        wanInterface: String,
        dnsServers: String,
        session: Session
    ) {
        // A failed print counts as an empty result, so the masquerade add is still attempted.
        val existing = runCatching {
            session.talk(listOf("/ip/firewall/nat/print", "?action=masquerade"))
        }.getOrDefault(emptyList())
        // A rule with a blank out-interface masquerades on every interface, so it counts as
        // covering the WAN too.
        val hasMasquerade = existing.any {
            it["chain"] == "srcnat" && (
                it["out-interface"] == wanInterface || it["out-interface"].isNullOrBlank()
                )
        }
        if (!hasMasquerade) {
            session.talk(
                listOf(
                    "/ip/firewall/nat/add",
                    "=chain=srcnat",
                    "=action=masquerade",
                    "=out-interface=$wanInterface",
                    "=comment=NAT sortie Internet (ExampleNet)",
                )
            )
        }

        session.talk(
            listOf(
                "/ip/dns/set",
                "=servers=$dnsServers",
                "=allow-remote-requests=yes",
            )
        )
    }

    /** Nombre de clients actuellement connectés au hotspot. */
    private fun countActiveUsers(session: Session): Int =
        session.talk(listOf("/ip/hotspot/active/print")).size

    /**
     * Exceptions from the block are caught and logged with a ✓ or ✗ mark, so one failing step
     * never stops the later ones; for example a failed pool step still lets the DHCP server step
     * run and refer to the pool name.
     */
    private fun provisionHotspotStep(
        log: MutableList<String>,
        label: String,
        block: () -> Unit,
    ) {
        runCatching(block)
            .onSuccess { log.add("✓ $label") }
            .onFailure { log.add("✗ $label — ${it.message}") }
    }

    /**
     * Provisionnement complet et idempotent du hotspot (adressage, DHCP, pool, profil, serveur).
     * Renvoie le journal des étapes jouées avec leur résultat.
     */
    private fun provisionHotspot(
        gatewayIp: String,
        bridgeName: String,
        poolStart: String,
        poolEnd: String,
        loginBy: String,
        hotspotName: String,
        dnsName: String,
        session: Session,
    ): List<String> {
        val log = mutableListOf<String>()
        val poolName = "pool-obtelin"
        val profileName = "hs-obtelin"
        val network = "${gatewayIp.substringBeforeLast('.')}.0/24"

        provisionHotspotStep(log, "Adresse passerelle $gatewayIp/24 sur $bridgeName") {
            val addrs = session.talk(listOf("/ip/address/print", "?interface=$bridgeName"))
            if (addrs.none { (it["address"] ?: "").startsWith("$gatewayIp/") }) {
                session.talk(
                    listOf(
                        "/ip/address/add",
                        "=address=$gatewayIp/24",
                        "=interface=$bridgeName",
                        "=comment=Passerelle zone WiFi (ExampleNet)",
                    )
                )
            }
        }
        provisionHotspotStep(log, "Pool DHCP $poolStart-$poolEnd") {
            val existing = session.talk(listOf("/ip/pool/print", "?name=$poolName"))
            if (existing.isEmpty()) {
                session.talk(
                    listOf(
                        "/ip/pool/add", "=name=$poolName", "=ranges=$poolStart-$poolEnd",
                    )
                )
            } else {
                // An existing pool is kept, and only the ranges of its first match are rewritten,
                // so the DHCP and hotspot servers that name it pick up the new range.
                session.talk(
                    listOf(
                        "/ip/pool/set", "=.id=${existing.first()[".id"]}",
                        "=ranges=$poolStart-$poolEnd",
                    )
                )
            }
        }
        provisionHotspotStep(log, "Serveur DHCP") {
            // Either a server already called dhcp-obtelin or any server already bound to the
            // bridge stops the add, and neither is modified.
            val existing = session.talk(listOf("/ip/dhcp-server/print", "?name=dhcp-obtelin")) +
                session.talk(listOf("/ip/dhcp-server/print", "?interface=$bridgeName"))
            if (existing.isEmpty()) {
                session.talk(
                    listOf(
                        "/ip/dhcp-server/add",
                        "=name=dhcp-obtelin",
                        "=interface=$bridgeName",
                        "=address-pool=$poolName",
                        "=lease-time=1h",
                        "=disabled=no",
                    )
                )
            }
        }
        provisionHotspotStep(log, "Reseau DHCP $network") {
            val existing = session.talk(listOf("/ip/dhcp-server/network/print", "?address=$network"))
            if (existing.isEmpty()) {
                session.talk(
                    listOf(
                        "/ip/dhcp-server/network/add",
                        "=address=$network",
                        "=gateway=$gatewayIp",
                        "=dns-server=$gatewayIp",
                    )
                )
            }
        }
        provisionHotspotStep(log, "Profil hotspot ($loginBy)") {
            val existing = session.talk(listOf("/ip/hotspot/profile/print", "?name=$profileName"))
            val args = listOf(
                "=name=$profileName",
                "=hotspot-address=$gatewayIp",
                "=dns-name=$dnsName",
                "=login-by=$loginBy",
                "=html-directory=hotspot",
            )
            // Add and set share the same argument list, so an existing profile has all five fields
            // overwritten with the current values.
            if (existing.isEmpty()) {
                session.talk(listOf("/ip/hotspot/profile/add") + args)
            } else {
                session.talk(
                    listOf("/ip/hotspot/profile/set", "=.id=${existing.first()[".id"]}") + args
                )
            }
        }
        provisionHotspotStep(log, "Serveur hotspot \"$hotspotName\"") {
            val existing = session.talk(listOf("/ip/hotspot/print", "?name=$hotspotName"))
            // An existing hotspot server with this name is left untouched, even if its interface,
            // pool or profile differ.
            if (existing.isEmpty()) {
                session.talk(
                    listOf(
                        "/ip/hotspot/add",
                        "=name=$hotspotName",
                        "=interface=$bridgeName",
                        "=address-pool=$poolName",
                        "=profile=$profileName",
                        "=disabled=no",
                    )
                )
            }
        }
        return log
    }

    /**
     * Active l'expiration gérée par le routeur pour un profil : pose le script on-login
     * sur le profil, crée ou remet à jour le planificateur de garde "jpc-guard", puis
     * supprime les anciens planificateurs "exp-<profil>".
     */
    private fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        guard: String,
        guardComment: String,
        session: Session,
    ) {
        // Throws before anything is written when the profile is missing.
        val existing = session.talk(listOf("/ip/hotspot/user/profile/print", "?name=$profileName"))
        val profile = existing.firstOrNull()
            ?: throw IllegalStateException("Profil $profileName introuvable sur le routeur")
        // A missing or non-numeric shared-users value falls back to 1 device.
        val maxDevices = profile["shared-users"]?.toIntOrNull() ?: 1
        val script = MikrotikScripts.onLogin(
            validity, price, sellingPrice, lockUser, notice,
            maxDevices,
        )
        // Applique le script on-login au profil.
        session.talk(
            listOf("/ip/hotspot/user/profile/set", "=.id=${profile[".id"]}", "=on-login=$script")
        )

        // Crée la garde périodique, ou la remet à jour si elle est désactivée ou diverge.
        val guardScheduler = session.talk(listOf("/system/scheduler/print", "?name=jpc-guard"))
            .firstOrNull()
        // Only one scheduler named jpc-guard is ever kept; it runs every minute from startup.
        if (guardScheduler == null) {
            session.talk(
                listOf(
                    "/system/scheduler/add",
                    "=name=jpc-guard",
                    "=start-time=startup",
                    "=interval=1m",
                    "=on-event=$guard",
                    "=comment=$guardComment",
                    "=disabled=no",
                )
            )
        } else if (
            guardScheduler["comment"] != guardComment ||
            guardScheduler["disabled"] == "true" ||
            guardScheduler["on-event"] != guard
        ) {
            // Rewriting only when the comment, disabled flag or script differ avoids a needless
            // write on every call.
            session.talk(
                listOf(
                    "/system/scheduler/set", "=.id=${guardScheduler[".id"]}",
                    "=interval=1m", "=on-event=$guard", "=comment=$guardComment",
                    "=disabled=no",
                )
            )
        }

        // Supprime les anciens planificateurs datés du profil.
        session.talk(listOf("/system/scheduler/print", "?name=exp-$profileName")).forEach { old ->
            old[".id"]?.let { session.talk(listOf("/system/scheduler/remove", "=.id=$it")) }
        }
    }

    // ---- Administration du routeur ----
    private fun setIdentity(name: String, session: Session) {
        session.talk(listOf("/system/identity/set", "=name=$name"))
    }

    /**
     * Missing fields become empty strings, and a service counts as disabled only when the router
     * reports exactly "true".
     */
    private fun listServices(session: Session): List<RouterService> =
        session.talk(listOf("/ip/service/print")).map {
            RouterService(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                port = it["port"].orEmpty(),
                disabled = it["disabled"] == "true",
            )
        }

    private fun setServiceEnabled(id: String, enabled: Boolean, session: Session) {
        // The flag is inverted for RouterOS: enabled true sends disabled=no.
        session.talk(listOf("/ip/service/set", "=.id=$id", "=disabled=${if (enabled) "no" else "yes"}"))
    }

    private fun reboot(session: Session) {
        // Any exception from the call is discarded, so a reboot never reports a failure to the
        // caller.
        runCatching { session.talk(listOf("/system/reboot")) }
    }

    private fun backupConfig(name: String, session: Session) {
        session.talk(listOf("/system/backup/save", "=name=$name"))
    }

    /**
     * shared-users defaults to "1", the same fallback used when building the on-login script, and
     * limitBytesTotal is null when the field is absent or not a number.
     */
    private fun listUserProfiles(session: Session): List<HotspotUserProfile> =
        session.talk(listOf("/ip/hotspot/user/profile/print")).map {
            HotspotUserProfile(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                rateLimit = it["rate-limit"].orEmpty(),
                sharedUsers = it["shared-users"] ?: "1",
                sessionTimeout = it["session-timeout"].orEmpty(),
                limitBytesTotal = it["limit-bytes-total"]?.toLongOrNull(),
                onLogin = it["on-login"].orEmpty(),
            )
        }

    private fun saveUserProfileSession(profile: HotspotUserProfile, s: Session) {
        val params = hotspotUserProfileFields(profile).map { (k, v) -> "=$k=$v" }
        // A blank id means the profile is new and goes through add. Otherwise the same fields are
        // applied through set to that ".id".
        if (profile.id.isBlank()) {
            s.talk(listOf("/ip/hotspot/user/profile/add") + params)
        } else {
            s.talk(listOf("/ip/hotspot/user/profile/set", "=.id=${profile.id}") + params)
        }
    }

    private fun deleteUserProfileSession(id: String, s: Session) {
        s.talk(listOf("/ip/hotspot/user/profile/remove", "=.id=$id"))
    }

    private fun listTableSession(path: String, filters: Map<String, String>, s: Session): List<Map<String, String>> {
        val words = mutableListOf("$path/print")
        // Each filter becomes one query word. For example, {"name" to "u1"} adds "?name=u1". An
        // empty map prints the whole table.
        for ((k, v) in filters) words += "?$k=$v"
        return s.talk(words)
    }

    private fun addRowSession(path: String, params: Map<String, String>, s: Session) {
        s.talk(listOf("$path/add") + params.map { (k, v) -> "=$k=$v" })
    }

    private fun setRowSession(path: String, id: String, params: Map<String, String>, s: Session) {
        s.talk(listOf("$path/set", "=.id=$id") + params.map { (k, v) -> "=$k=$v" })
    }

    private fun removeRowSession(path: String, id: String, s: Session) {
        s.talk(listOf("$path/remove", "=.id=$id"))
    }

    private fun runCommandSession(path: String, params: Map<String, String>, s: Session) {
        s.talk(listOf(path) + params.map { (k, v) -> "=$k=$v" })
    }

    private fun callSession(path: String, params: Map<String, String>, s: Session): List<Map<String, String>> =
        s.talk(listOf(path) + params.map { (k, v) -> "=$k=$v" })

    private fun listTableFieldsSession(path: String, fields: List<String>, filters: Map<String, String>, s: Session): List<Map<String, String>> {
        val words = mutableListOf("$path/print")
        // ".id" is always requested first and duplicates are dropped. For example, fields
        // ["name","comment","name"] give "=.proplist=.id,name,comment". An empty list sends no
        // proplist, so every property comes back.
        if (fields.isNotEmpty()) words += "=.proplist=" + (listOf(".id") + fields).distinct().joinToString(",")
        for ((k, v) in filters) words += "?$k=$v"
        return s.talk(words)
    }

    /**
     * The chunk's ids share one "numbers" word. For example, ["*1","*2"] becomes "=numbers=*1,*2",
     * so a single reply covers the whole chunk.
     */
    private fun bulkChunkSession(path: String, verb: String, chunk: List<String>, params: Map<String, String>, s: Session): List<Map<String, String>> =
        s.talk(
            listOf("$path/$verb", "=numbers=${chunk.joinToString(",")}") +
                params.map { (k, v) -> "=$k=$v" }
        )

    private fun bulkRowSession(path: String, verb: String, id: String, params: Map<String, String>, s: Session): List<Map<String, String>> =
        s.talk(listOf("$path/$verb", "=.id=$id") + params.map { (k, v) -> "=$k=$v" })

    private fun addRowsBatchSession(rows: List<Map<String, String>>, outcomes: Array<BatchWriteResult>, path: String, s: Session) {
        // The batch keeps row order, so batch[i] is the add sentence for rows[i]. It is handed to
        // writeBatch together with the outcomes array.
        val batch = rows.map { p -> listOf("$path/add") + p.map { (k, v) -> "=$k=$v" } }
        s.writeBatch(batch, outcomes)
    }

    /**
     * Connexion RouterOS retenue : sa session, son socket, l'hôte et le port joints, et la
     * configuration cible.
     */
    internal class Winner(
        val session: Session,
        val socket: RawSocket,
        val host: String,
        val port: Int,
        val target: RouterConfig,
    )

    /**
     * Tag indices restart at 0 in every batch, so two batches must not overlap on one Session: a
     * reply to one would be counted against the other.
     */
    class Session(private val socket: RawSocket) {
        val operationSafety = RouterOperationSafety()

        /**
         * A trap only records its message, and reading goes on to the closing "!done" before
         * throwing, so no reply is left unread on the socket.
         */
        fun login(user: String, password: String) {
            writeSentence(listOf("/login", "=name=$user", "=password=$password"))
            var trap: String? = null
            while (true) {
                val s = readSentence()
                // Empty sentences carry no reply word and are skipped.
                if (s.isEmpty()) continue
                when (s[0]) {
                    "!done" -> {
                        val ret = parseAttrs(s.drop(1))["ret"]
                        // A 32-character "ret" is treated as the older challenge-style login reply
                        // and rejected rather than answered.
                        if (ret != null && ret.length == 32) throw RuntimeException("Routeur en mode login historique (pre-6.43) non pris en charge.")
                        if (trap != null) throw RuntimeException("Identifiants refuses: $trap")
                        return
                    }
                    "!trap" -> trap = parseAttrs(s.drop(1))["message"]
                    "!fatal" -> throw RuntimeException("Login refuse (fatal).")
                }
            }
        }

        fun readIdentity(): RouterIdentity {
            val replies = readBatch(
                listOf(
                    listOf("/system/resource/print", "=.proplist=version,board-name"),
                    listOf("/system/identity/print", "=.proplist=name"),
                    listOf("/system/routerboard/print", "=.proplist=serial-number"),
                    listOf("/system/license/print", "=.proplist=system-id"),
                )
            )
            // Resource and identity failures abort through getOrThrow. A reply with no rows
            // becomes an empty map, so name falls back to "MikroTik" and version to "unknown".
            val res = replies[0].getOrThrow().firstOrNull().orEmpty()
            val id = replies[1].getOrThrow().firstOrNull().orEmpty()
            // Routerboard and license failures fall back to empty values.
            val rb = replies[2].getOrDefault(emptyList()).firstOrNull().orEmpty()
            val lic = replies[3].getOrDefault(emptyList()).firstOrNull().orEmpty()
            return RouterIdentity(
                identity = id["name"] ?: "MikroTik",
                version = res["version"] ?: "unknown",
                boardName = res["board-name"],
                serialNumber = rb["serial-number"].orEmpty().trim(),
                systemId = lic["system-id"].orEmpty().trim(),
            )
        }

        /**
         * A trap does not stop reading. The loop still consumes "!done" before throwing, and a
         * later trap replaces an earlier one. Reply words other than the four handled, such as
         * "!empty", are ignored.
         */
        fun talk(words: List<String>): List<Map<String, String>> {
            writeSentence(words)
            val rows = mutableListOf<Map<String, String>>()
            var trap: String? = null
            while (true) {
                val s = readSentence()
                if (s.isEmpty()) continue
                when (s[0]) {
                    "!re" -> rows += parseAttrs(s.drop(1))
                    "!done" -> if (trap != null) throw RouterOsTrapException(trap) else return rows
                    "!trap" -> trap = parseAttrs(s.drop(1))["message"] ?: "erreur RouterOS"
                    "!fatal" -> throw RouterOsTrapException("RouterOS fatal: ${s.drop(1).joinToString(" ")}")
                }
            }
        }

        /**
         * This returns on "!done" without keeping any rows. A trap throws at once, without reading
         * on to "!done". Any other failure after the sentence is written, such as a dropped
         * connection, counts as success.
         */
        fun talkDetached(words: List<String>) {
            writeSentence(words)
            try {
                while (true) {
                    val s = readSentence()
                    if (s.isEmpty()) continue
                    when (s[0]) {
                        "!re" -> continue
                        "!done" -> return
                        "!trap" -> throw RouterOsTrapException(parseAttrs(s.drop(1))["message"] ?: "erreur RouterOS")
                        "!fatal" -> throw RouterOsTrapException("RouterOS fatal: ${s.drop(1).joinToString(" ")}")
                    }
                }
            } catch (error: RouterOsTrapException) {
                // The trap is rethrown so that the catch-all below cannot swallow it.
                throw error
            } catch (error: Throwable) {
                // Any other read failure after sending is ignored.
                return
            }
        }

        // Les mots "=clé=valeur" deviennent des attributs ; un mot "=clé" sans second '=' donne une valeur vide.
        private fun parseAttrs(words: List<String>): Map<String, String> {
            // Insertion order is kept, and a repeated key keeps its last value; "=comment=a=b"
            // splits at the first '=' only, giving comment -> "a=b".
            val attributes = LinkedHashMap<String, String>()
            for (word in words) {
                if (!word.startsWith("=")) continue
                val body = word.substring(1)
                val separator = body.indexOf('=')
                if (separator < 0) {
                    attributes[body] = ""
                } else {
                    attributes[body.substring(0, separator)] = body.substring(separator + 1)
                }
            }
            return attributes
        }

        private fun writeSentence(words: List<String>, flush: Boolean = true) {
            // An empty word list still reaches operationSafety, with an empty command word.
            val routerWord = words.firstOrNull().orEmpty()
            operationSafety.sending(routerWord)
            try {
                val encodedWords = words.map(String::encodeToByteArray)
                // Each word costs its length prefix plus its bytes, and one extra byte is added
                // for the ending empty word; for the single word "/print" that is 1 + 6 + 1 = 8
                // bytes.
                val frame = ByteArray(
                    encodedWords.sumOf { word -> encodeLength(word.size).size + word.size } + 1,
                )
                var position = 0
                encodedWords.forEach { word ->
                    val length = encodeLength(word.size)
                    length.copyInto(frame, position)
                    position += length.size
                    word.copyInto(frame, position)
                    position += word.size
                }
                // RouterOS délimite la phrase par un mot vide final : le dernier octet du cadre reste à zéro.
                socket.write(frame)
                if (flush) socket.flush()
            } catch (error: Throwable) {
                // Errors already raised as transport errors pass through unchanged, so they are
                // never wrapped twice.
                if (error is RouterTransportException) throw error
                throw RouterTransportException("Ecriture impossible : connexion perdue.", error)
            }
        }

        /**
         * Ecrit toutes les commandes sans flush, vide le tampon une seule fois puis lit les !trap/!done
         * au fil de leur arrivée. Chaque commande porte le tag .tag=jpw<index>, l'index partant de 0 ;
         * une réponse non corrélée est une erreur.
         */
        fun writeBatch(commands: List<List<String>>, outcomes: Array<BatchWriteResult>) {
            if (commands.isEmpty()) return
            // Marks commands that have seen !done, so a second !done with the same tag is rejected
            // as uncorrelated.
            val completed = BooleanArray(commands.size)
            commands.forEachIndexed { index, words ->
                writeSentence(words + ".tag=jpw$index", flush = false)
            }
            try {
                socket.flush()
            } catch (error: Throwable) {
                throw RouterTransportException("Envoi groupé interrompu", error)
            }

            var remaining = commands.size
            // A !trap arrives before the !done for the same tag, so its message is held here until
            // !done records the outcome.
            val failures = arrayOfNulls<String>(commands.size)
            while (remaining > 0) {
                val sentence = readSentence()
                // Empty sentences carry no reply type and are skipped.
                if (sentence.isEmpty()) continue
                if (sentence[0] == "!fatal")
                    throw RouterTransportException("Session RouterOS interrompue")
                // ".tag=jpw3" gives index 3; a missing tag, or one such as ".tag=jpwx", gives null
                // and fails the whole batch.
                val index = sentence.firstOrNull { word -> word.startsWith(".tag=jpw") }
                    ?.removePrefix(".tag=jpw")
                    ?.toIntOrNull()
                if (index == null || index !in commands.indices || completed[index]) {
                    throw RouterTransportException("Réponse RouterOS non corrélée")
                }
                // Reply types other than !trap and !done, such as !re, pass the tag check but are
                // otherwise ignored here.
                when (sentence[0]) {
                    "!trap" -> failures[index] = parseAttrs(sentence.drop(1))["message"] ?: "Erreur RouterOS"
                    "!done" -> {
                        completed[index] = true
                        remaining--
                        outcomes[index] = failures[index]?.let { BatchWriteResult.Failed(it) }
                            ?: BatchWriteResult.Ok
                    }
                }
            }
        }

        /**
         * Envoie N commandes /print taggées .tag=jpc<index>, puis regroupe les lignes !re de chacune ;
         * une commande terminée par un !trap donne un échec RouterOsTrapException.
         */
        fun readBatch(commands: List<List<String>>): List<Result<List<Map<String, String>>>> {
            // Checked before anything is written, so a non-/print command throws
            // IllegalArgumentException with the socket untouched; an empty list passes.
            require(commands.all { it.firstOrNull()?.endsWith("/print") == true })
            if (commands.isEmpty()) return emptyList()
            val rows = commands.map { mutableListOf<Map<String, String>>() }
            val failures = arrayOfNulls<String>(commands.size)
            val completed = BooleanArray(commands.size)
            commands.forEachIndexed { index, words ->
                writeSentence(words + ".tag=jpc$index", flush = false)
            }
            try {
                socket.flush()
            } catch (error: Throwable) {
                throw RouterTransportException("Envoi groupé interrompu", error)
            }
            var remaining = commands.size
            while (remaining > 0) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                if (sentence[0] == "!fatal") throw RouterTransportException("Session RouterOS interrompue")
                val index = sentence.firstOrNull { word -> word.startsWith(".tag=jpc") }
                    ?.removePrefix(".tag=jpc")
                    ?.toIntOrNull()
                if (index == null || index !in commands.indices || completed[index]) {
                    throw RouterTransportException("Réponse RouterOS non corrélée")
                }
                when (sentence[0]) {
                    "!re" -> rows[index] += parseAttrs(sentence.drop(1))
                    "!trap" -> failures[index] = parseAttrs(sentence.drop(1))["message"] ?: "Erreur RouterOS"
                    "!done" -> { completed[index] = true; remaining-- }
                }
            }
            // Results follow command order; a command that trapped reports only the failure, and
            // any rows it had collected are dropped.
            return rows.indices.map { index ->
                failures[index]?.let { Result.failure(RouterOsTrapException(it)) } ?: Result.success(rows[index].toList())
            }
        }

        private fun readSentence(): List<String> {
            try {
                val words = ArrayList<String>()
                while (true) {
                    val length = readLength()
                    // A zero-length word marks the end of a sentence, so the words gathered so far
                    // are returned.
                    if (length == 0) return words
                    val buffer = readWord(length)
                    words.add(buffer.decodeToString())
                }
            } catch (error: Throwable) {
                if (error is RouterTransportException) throw error
                throw RouterTransportException("Lecture impossible : connexion perdue.", error)
            }
        }

        // Le mot est lu par morceaux : la mémoire suit les octets réellement reçus, pas la longueur annoncée.
        @Throws(RouterTransportException::class, IOException::class)
        private fun readWord(length: Int): ByteArray {
            // readLength's five-byte form can produce a negative Int when its first length byte
            // has the high bit set, which is rejected here.
            if (length < 0) throw RouterTransportException("Longueur de mot RouterOS invalide.")
            val output = ByteArrayOutputStream(minOf(length, 8192))
            var remaining = length
            while (remaining > 0) {
                // A length of 20000 is read as 8192, 8192 and then 3616 bytes.
                val chunk = ByteArray(minOf(remaining, 8192))
                socket.readFully(chunk)
                output.write(chunk, 0, chunk.size)
                remaining -= chunk.size
            }
            return output.toByteArray()
        }

        @Throws(RouterTransportException::class, IOException::class)
        private fun readUnsignedByte(): Int = socket.readByte().takeIf { it >= 0 }?.and(0xff)
            ?: throw RouterTransportException("Connexion routeur interrompue.")

        @Throws(RouterTransportException::class, IOException::class)
        private fun readLength(): Int {
            val first = readUnsignedByte()
            return when {
                // Decoding example: the bytes 0x81 0x2C match the two-byte form, giving (0x01 shl
                // 8) or 0x2C = 300.
                first and 0x80 == 0 -> first
                first and 0xC0 == 0x80 -> ((first and 0x3F) shl 8) or readUnsignedByte()
                first and 0xE0 == 0xC0 -> ((first and 0x1F) shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()
                first and 0xF0 == 0xE0 -> ((first and 0x0F) shl 24) or (readUnsignedByte() shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()
                else -> (readUnsignedByte() shl 24) or (readUnsignedByte() shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()
            }
        }

        /**
         * The prefix bits in the first byte give the size of the length field: 0 for one byte, 10
         * for two, 110 for three, 1110 for four, and 0xF0 followed by four full bytes otherwise.
         */
        private fun encodeLength(length: Int): ByteArray = when {
            length < 0x80 -> byteArrayOf(length.toByte())
            // Encoding example: 300 or 0x8000 = 0x812C, which is written as 0x81 0x2C and read
            // back as 300 by readLength.
            length < 0x4000 -> (length or 0x8000).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }
            length < 0x200000 -> (length or 0xC00000).let { byteArrayOf((it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
            length < 0x10000000 -> (length or 0xE0000000.toInt()).let { byteArrayOf((it shr 24).toByte(), (it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
            else -> byteArrayOf((0xF0.toByte()), (length shr 24).toByte(), (length shr 16).toByte(), (length shr 8).toByte(), length.toByte())
        }
    }

    private companion object {
        const val DEFAULT_PORT = 8728
        const val DEFAULT_PORT_TLS = 8729
        const val LOCAL_CONNECT_TIMEOUT_MS = 6_000
        const val LOCAL_READ_TIMEOUT_MS = 8_000
        const val REMOTE_CONNECT_TIMEOUT_MS = 12_000
        const val REMOTE_READ_TIMEOUT_MS = 20_000
        const val CONNECT_PASSES = 3
        const val BULK_CHUNK = 50
        const val RETRY_BASE_DELAY_MS = 400L
        const val PREFERRED_HEAD_START_MS = 350L
    }
}
