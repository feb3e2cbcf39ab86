/*
 * The router registry and the door to the active router. Routers are stored in SQLite
 * (RouterEntity); the active one is flagged there and mirrored in AppPreferences.activeRouterId,
 * through which the router-scoped settings are read. Table access connects the client to the active
 * router first (refused past the subscription's router cap), then hands the call to the MikrotikClient. Sales are booked in SaleEntity from the
 * vouchers that the router shows as used; the monthly ticket quota is reserved on the VPS API and
 * the router list is reconciled with the cloud account's.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudRouter
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CreateRouterRequest
import com.obtelin.ticket.data.cloud.DeleteRouterRequest
import com.obtelin.ticket.data.cloud.JpVpsApiClient
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.cloud.VpsCreateRouterRequest
import com.obtelin.ticket.data.cloud.VpsEnrollmentRequest
import com.obtelin.ticket.data.cloud.VpsEnrollmentResponse
import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.RouterEntity
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.TicketStatus
import com.obtelin.ticket.platform.probePort
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import java.util.UUID
import kotlin.jvm.internal.Ref

class RouterRepository(
    internal val db: ObteLinDatabase,
    internal val client: MikrotikClient,
    private val prefs: AppPreferences,
    private val cloudApi: ObteLinApiClient,
    internal val vpsApi: JpVpsApiClient,
    private val cloudSession: CloudSession,
) {
    private val queries get() = db.obteLinDatabaseQueries

    init {
        prefs.activeRouterId = queries.selectActiveRouter().executeAsOneOrNull()?.id
    }

    fun listRouters(): List<RouterConfig> = queries.selectAllRouters().executeAsList().map { it.toConfig() }

    fun getActiveRouter(): RouterConfig? = queries.selectActiveRouter().executeAsOneOrNull()?.toConfig()

    /** The active router, as [getActiveRouter] reads it. */
    @get:JvmName("activeRouterNow")
    val activeRouter: RouterConfig? get() = getActiveRouter()

    /**
     * Stores [router] (insert or replace by id). With [bootstrap], the first router saved while none
     * is active becomes the active one.
     */
    fun saveRouter(router: RouterConfig, bootstrap: Boolean = true) {
        val active = getActiveRouter()
        queries.insertRouter(router.toEntity(isActive = active?.id == router.id))
        if (bootstrap && active == null) setActive(router.id)
    }

    /** Whether router [id] lies within the subscription's router cap, by its place in [listRouters]. */
    fun isUnlocked(id: String): Boolean = cloudSession.isRouterUnlocked(listRouters().indexOfFirst { it.id == id })

    /** The active router, refused while it lies past the subscription's router cap. */
    fun requireActiveRouter(): RouterConfig {
        val router = getActiveRouter() ?: error("Aucun routeur actif")
        check(isUnlocked(router.id)) { "Abonnement requis pour utiliser ce routeur." }
        return router
    }

    /** Makes [id] the active router; the client reconnects on the next call. */
    fun setActive(id: String) {
        require(queries.selectAllRouters().executeAsList().any { it.id == id }) { "Routeur inconnu : $id" }
        queries.setActiveRouter(id)
        prefs.activeRouterId = id
        connectedTo = null
        client.disconnect()
    }

    /** The router that the client was last connected to and that answered. */
    private var connectedTo: RouterConfig? = null

    /** Points the client at the active router and, on a new target, checks that it answers. */
    suspend fun ensureConnected() {
        val router = requireActiveRouter()
        if (connectedTo?.sameConnectionTarget(router) == true) return
        client.connect(router)
        client.testConnection().getOrThrow()
        connectedTo = router
    }

    private suspend fun <T> connected(block: suspend MikrotikClient.() -> Result<T>): Result<T> =
        runCatching { ensureConnected() }.fold({ client.block() }, { Result.failure(it) })

    suspend fun listTable(path: String, where: Map<String, String> = emptyMap()): Result<List<Map<String, String>>> =
        connected { listTable(path, where) }

    suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = connected { addRow(path, params) }

    suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> =
        connected { setRow(path, id, params) }

    suspend fun removeRow(path: String, id: String): Result<Unit> = connected { removeRow(path, id) }

    suspend fun runCommand(path: String, params: Map<String, String> = emptyMap()): Result<Unit> =
        connected { runCommand(path, params) }

    /** Runs a command and returns the rows it answers. */
    suspend fun callRaw(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>> =
        connected { call(path, params) }

    /** Saves a backup of the active router's configuration under [name] on the router. */
    suspend fun backupConfig(name: String): Result<Unit> = connected { backupConfig(name) }

    /** True when the active router answers through the client. */
    suspend fun activeReachable(): Boolean = connected { testConnection() }.isSuccess

    /** Asks the active router to ping the Internet; true when a reply came back. */
    suspend fun testInternet(): Boolean = (connected { ping("1.1.1.1", 3) }.getOrNull() ?: 0) > 0

    /**
     * Probes [r] on its LAN and remote API endpoints and picks the path: LAN first, else remote.
     * The choice is stored in useRemote; the second value tells whether it switched.
     */
    suspend fun autoSelectPath(r: RouterConfig): Pair<RouterReachability, Boolean> {
        val (local, remote) = coroutineScope {
            probeRouterDetailedUncached(
                r.protocolEndpoints(RouterProtocol.API, localOnly = true),
                r.protocolEndpoints(RouterProtocol.API, remoteOnly = true),
            )
        }
        val reach = RouterReachability(
            local = local.first, remote = remote.first, hasRemote = r.hasPublicAccess(),
            latencyMs = if (local.first) local.second else remote.second,
        )
        val useRemote = if (reach.local) false else if (reach.remote) true else r.useRemote
        val changed = useRemote != r.useRemote
        if (changed) {
            queries.insertRouter(r.copy(useRemote = useRemote).toEntity(isActive = getActiveRouter()?.id == r.id))
            if (connectedTo?.id == r.id) connectedTo = null
        }
        return reach to changed
    }

    // ---- Guard log ----

    /** (time, message) of the active router's log lines. */
    suspend fun readGuardLog(): Result<List<Pair<String, String>>> = listTable("/log").map(::logLines)

    /** (time, message) of [router]'s log lines; the client reconnects to the active router afterwards. */
    suspend fun readGuardLogFor(router: RouterConfig): Result<List<Pair<String, String>>> = runCatching {
        connectedTo = null
        try {
            client.connect(router)
            logLines(client.listTable("/log").getOrThrow())
        } finally {
            client.disconnect()
        }
    }

    private fun logLines(rows: List<Map<String, String>>) = rows.map { it["time"].orEmpty() to it["message"].orEmpty() }

    // ---- Revenue ----

    /**
     * Books a sale for each cached ticket of [routerId] that the router shows as used
     * ([usedNames]) and that is still ACTIVE; the ticket becomes USED.
     */
    fun reconcileUsageRevenue(routerId: String, usedNames: Set<String>) {
        if (usedNames.isEmpty()) return
        val now = Clock.System.now().toEpochMilliseconds()
        db.transaction {
            queries.selectTicketsByRouter(routerId).executeAsList()
                .filter { it.username in usedNames && it.status == TicketStatus.ACTIVE.name }
                .forEach { t ->
                    queries.updateTicketStatus(TicketStatus.USED.name, t.id)
                    queries.insertSale("sale-" + t.id, t.id, t.planName, t.price, now, t.operatorId, routerId)
                }
        }
    }

    /**
     * Books one sale per used voucher of a health scan that has none yet. The amount is the plan
     * price of its profile ([prices]), else the price of the profile's marker; the sale time is its
     * first use (expiry minus validity) when known, else now. Returns the number of new sales.
     */
    fun recordRouterSales(
        rid: String,
        checks: List<VoucherCheck>,
        profiles: Map<String, ProfileEngine>,
        prices: Map<String, Double>,
    ): Int {
        val known = queries.selectSalesBetweenRouter(rid, 0, Long.MAX_VALUE).executeAsList().map { it.id }.toSet()
        val tickets = queries.selectTicketsByRouter(rid).executeAsList().associateBy { it.username }
        val now = Clock.System.now().toEpochMilliseconds()
        var recorded = 0
        db.transaction {
            for (c in checks) {
                val comment = c.comment.lowercase()
                val used = c.uptimeSeconds > 0 || c.bytes > 0 ||
                    !(comment.isEmpty() || comment.startsWith("vc") || comment.startsWith("up"))
                val ticket = tickets[c.name]
                val id = if (ticket != null) "sale-" + ticket.id else "sale-r-$rid-${c.name}"
                if (!used || id in known) continue
                val engine = profiles[c.profile]
                val amount = prices[c.profile]?.takeIf { it > 0 }
                    ?: engine?.price?.toDoubleOrNull()?.takeIf { it > 0 }
                    ?: engine?.sellingPrice?.toDoubleOrNull() ?: 0.0
                val validity = engine?.validitySeconds ?: 0L
                val soldAt = c.expiresAt?.takeIf { validity > 0 }
                    ?.let { it.toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds() - validity * 1000 }
                    ?.coerceAtMost(now) ?: now
                queries.insertSale(id, ticket?.id ?: id, c.profile, amount, soldAt, ticket?.operatorId, rid)
                recorded++
            }
        }
        return recorded
    }

    /** Gives the router's zero-amount sales the positive price of their plan ([prices] by profile). Returns how many. */
    fun repairZeroSales(rid: String, prices: Map<String, Double>): Int {
        val zero = queries.selectSalesBetweenRouter(rid, 0, Long.MAX_VALUE).executeAsList()
            .filter { it.amount == 0.0 && (prices[it.planName] ?: 0.0) > 0 }
        db.transaction { zero.forEach { queries.updateSaleAmount(prices.getValue(it.planName), it.id) } }
        return zero.size
    }

    // ---- Ticket quota (VPS API) ----

    /** Reserves [n] tickets of the month for [router]; the result is how many were granted. */
    suspend fun reserveTickets(router: RouterConfig, n: Int): Result<Int> =
        vpsApi.reserveTickets(n, prefs.vpsRouterId(router.id)?.toIntOrNull()).map { if (it.unlimited) n else it.granted }

    /** Gives [n] reserved but unused tickets of [router] back. */
    suspend fun releaseTickets(router: RouterConfig, n: Int): Result<Unit> =
        if (n <= 0) Result.success(Unit)
        else vpsApi.releaseTickets(n, prefs.vpsRouterId(router.id)?.toIntOrNull()).map { }

    // ---- Cloud routers ----

    /** Takes the remote path (gateway and mapped ports) of the cloud routers into the local routers of the same id or name. */
    suspend fun reconcileFromCloud() {
        if (!cloudApi.isLoggedIn()) return
        val reply = cloudApi.routers().getOrThrow()
        for (local in listRouters()) {
            val cloud = reply.routers.firstOrNull { !it.archived && it.matches(local) } ?: continue
            val updated = local.copy(
                remoteHost = cloud.vpnGateway(reply.gatewayHost).ifBlank { local.remoteHost },
                remoteApiPort = cloud.remoteApiPort, remoteWinboxPort = cloud.remoteWinboxPort,
                remoteSshPort = cloud.remoteSshPort, remoteWebPort = cloud.remoteWebPort,
            ).sanitizedForVpn()
            if (updated != local) saveRouter(updated, bootstrap = false)
        }
    }

    /** Registers in the cloud every local router that it does not list yet. */
    suspend fun pushLocalRoutersToCloud() {
        if (!cloudApi.isLoggedIn()) return
        val cloud = cloudApi.routers().getOrThrow().routers
        listRouters().filter { local -> cloud.none { it.matches(local) } }
            .forEach { cloudApi.createRouter(CreateRouterRequest(name = it.name, address = it.host)).getOrThrow() }
    }

    /** Deletes the cloud routers that repeat a name, keeping the one whose id is local (else the first). */
    suspend fun pruneDuplicateCloudRouters() {
        if (!cloudApi.isLoggedIn()) return
        val localIds = listRouters().map { it.id }.toSet()
        cloudApi.routers().getOrThrow().routers.groupBy { it.name.trim().lowercase() }.values
            .filter { it.size > 1 }
            .forEach { same ->
                val keep = same.firstOrNull { it.id in localIds } ?: same.first()
                (same - keep).forEach { cloudApi.deleteRouter(DeleteRouterRequest(name = it.name, id = it.id)).getOrThrow() }
            }
    }

    private fun CloudRouter.matches(r: RouterConfig) = id == r.id || name.equals(r.name, ignoreCase = true)

    /** Deletes every router, plan, ticket, sale, session and trash row; no router stays active. */
    fun wipeAllBusinessData() {
        queries.wipeBusinessData()
        prefs.activeRouterId = null
        connectedTo = null
        client.disconnect()
    }

    // ---- Remote access ----

    /** Notice of the last activation, router id to text (e.g. the compatible mode without scheduler). */
    internal val _activationNotice = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * Installs remote access on the active router through a local session: preflight, VPS
     * enrolment download, install, then verification; each stage is reported to [progress].
     */
    suspend fun activateRemoteAccess(progress: (RemoteAccessProgress) -> Unit): RemoteAccessOutcome {
        var session: LocalProvisioningSession? = null
        val capabilities = Ref.ObjectRef<VpnDeviceCapabilities>()
        val version = Ref.ObjectRef<String>()
        try {
            return runRemoteAccessWorkflow(
                checkLocal = { session = openProvisioningSession().also { ActivateRemoteAccessPreflight(it, capabilities, version) } },
                prepare = { ActivateRemoteAccessDownload(session!!, version, capabilities) },
                install = { ActivateRemoteAccessInstall(it, session!!) },
                verify = { RemoteAccessActivation(this, session!!, capabilities.element)() },
                progress = progress,
            )
        } finally {
            session?.client?.disconnect()
        }
    }

    /** A session on the active router's LAN address, opened once the router there shows its identity. */
    internal suspend fun openProvisioningSession(): LocalProvisioningSession {
        val router = requireActiveRouter()
        val lan = router.provisioningLanTarget()
        val local = SmartMikrotikClient(RouterOsApiClient(), RouterOsClient())
        local.connect(lan)
        val live = local.testConnection().onFailure { local.disconnect() }.getOrThrow()
        if (!acceptsLocalProbeIdentity(lan, live, listRouters())) {
            local.disconnect()
            error("Identité refusée : l’adresse LAN répond pour un autre routeur.")
        }
        return LocalProvisioningSession(router.id, local)
    }

    /** Stops provisioning once the active router is no longer the session's. */
    internal fun requireProvisioningSite(session: LocalProvisioningSession) {
        check(activeRouter?.id == session.routerId) { "Le site actif a changé" }
    }

    internal suspend fun detectRemoteConfig(session: LocalProvisioningSession): RemoteConfigPresence =
        inspectLocalRemoteConfig(session.client)

    /** Removes the router's remote-access rows (comment "obtelin-…" in [REMOTE_TABLES], the WireGuard interface); how many. */
    internal suspend fun removeRemoteConfig(session: LocalProvisioningSession): Int =
        removeLocalRemoteConfig(session.client, REMOTE_TABLES) { requireProvisioningSite(session) }

    /** The VPS enrolment command of [routerId] for RouterOS [rosMajor] ("v6"|"v7"); a router new to the VPS is registered first. */
    internal suspend fun prepareRemoteEnrollment(routerId: String, rosMajor: String): Result<VpsEnrollmentResponse> = runCatching {
        val known = prefs.vpsRouterId(routerId)
        if (known != null) return@runCatching vpsApi.enrollment(known, VpsEnrollmentRequest(rosMajor)).getOrThrow()
        val router = listRouters().first { it.id == routerId }
        val created = vpsApi.createRouter(VpsCreateRouterRequest(router.displayLabel(), rosMajor, router.remoteRegistrationKey())).getOrThrow()
        prefs.setVpsRouterId(routerId, created.router.id.toString())
        VpsEnrollmentResponse(created.enrollCommand, created.expiresInMinutes)
    }

    internal suspend fun installDownloadedEnrollment(script: String, session: LocalProvisioningSession) =
        installEnrollmentScript(session.client, script, "obtelin-installed-${UUID.randomUUID()}") { requireProvisioningSite(session) }

    internal suspend fun enableSstpFallback(session: LocalProvisioningSession) =
        enableCompatibleSstp(session.client) { requireProvisioningSite(session) }

    /** True once [routerId] answers with its identity through the VPS within [timeoutMs]. */
    internal suspend fun waitForRemotePath(timeoutMs: Long, routerId: String): Boolean =
        withTimeoutOrNull(timeoutMs) {
            while (!remotePathAnswers(routerId)) delay(1500)
            true
        } == true

    /** Takes the VPS host and mapped ports into the router's config, then asks the router its identity through them. */
    private suspend fun remotePathAnswers(routerId: String): Boolean {
        val map = vpsApi.redirections(prefs.vpsRouterId(routerId) ?: return false).getOrNull() ?: return false
        val router = listRouters().firstOrNull { it.id == routerId } ?: return false
        fun port(service: String) = map.redirections.firstOrNull { it.active && it.service == service }?.publicPort ?: 0
        val mapped = router.copy(
            remoteHost = map.vpsHost, remoteApiPort = port("api"), remoteWinboxPort = port("winbox"),
            remoteSshPort = port("ssh"), remoteWebPort = port("www"),
        ).sanitizedForVpn()
        if (mapped != router) saveRouter(mapped, bootstrap = false)
        val target = runCatching { mapped.remoteApiVerificationTarget() }.getOrNull() ?: return false
        val live = RouterIdentityConfirmation(target)() ?: return false
        return mapped.acceptsEndpointIdentity(target.remoteHost, live)
    }

    internal suspend fun probeProtocolEndpoints(proto: RouterProtocol, endpoints: List<Pair<String, Int>>): ProtocolStatus =
        coroutineScope { probeProtocolEndpointsStatus(endpoints, proto) }

    /** A router removed from the registry, kept with the time it was removed. */
    data class DeletedRouter(val router: RouterConfig, val deletedAtEpochMs: Long)

    companion object {
        /** The tables whose "obtelin-…" rows the remote-access enrolment writes. */
        internal val REMOTE_TABLES = listOf(
            "/interface/wireguard/peers", "/interface/sstp-client", "/interface/ovpn-client", "/ip/address",
            "/ip/route", "/ip/firewall/filter", "/system/scheduler", "/user",
        )

        /** Milliseconds a TCP connection to [host]:[port] took, or -1 when it failed within [timeoutMs]. */
        suspend fun probeRouterDetailedUncachedProbeLatency(host: String, port: Int, timeoutMs: Int): Int {
            val start = System.nanoTime()
            return if (probePort(host, port, timeoutMs)) ((System.nanoTime() - start) / 1_000_000).toInt() else -1
        }
    }

    private fun RouterEntity.toConfig() = RouterConfig(
        id = id, name = name, host = host, port = port.toInt(), username = username, password = password,
        useTls = useTls != 0L, isActive = isActive != 0L, remoteHost = remoteHost, useRemote = useRemote != 0L,
        sshPort = sshPort.toInt(), winboxPort = winboxPort.toInt(), webPort = webPort.toInt(),
        cloudDnsName = cloudDnsName, remoteApiPort = remoteApiPort.toInt(), remoteWinboxPort = remoteWinboxPort.toInt(),
        remoteSshPort = remoteSshPort.toInt(), remoteWebPort = remoteWebPort.toInt(), identityName = identityName,
        boardName = boardName, serialNumber = serialNumber, systemId = systemId, directPublicHost = directPublicHost,
    )

    private fun RouterConfig.toEntity(isActive: Boolean) = RouterEntity(
        id, name, host, port.toLong(), username, password, if (useTls) 1 else 0, if (isActive) 1 else 0,
        remoteHost, if (useRemote) 1 else 0, sshPort.toLong(), winboxPort.toLong(), webPort.toLong(), cloudDnsName,
        remoteApiPort.toLong(), remoteWinboxPort.toLong(), remoteSshPort.toLong(), remoteWebPort.toLong(),
        identityName, boardName, serialNumber, systemId, directPublicHost,
    )
}
