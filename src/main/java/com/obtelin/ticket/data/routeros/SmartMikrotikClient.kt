/*
 * Routes every MikroTik operation through either the binary API client or the REST client,
 * choosing one lazily on first use and remembering the choice per router in a RouteCache.
 * connect() only records the target and prepares both clients; the real probe happens in
 * chooseTransport() under a mutex, preferring the transport named by the cached hint. Every public
 * operation goes through route(), which clears the chosen transport on a connection-type failure
 * so the next call probes again. Only calls marked retry-safe are replayed at once on a different
 * transport.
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
import com.obtelin.ticket.domain.model.isVpsOwnServicePort

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SmartMikrotikClient(
    private val binary: RouterOsApiClient,
    private val rest: RouterOsClient,
    private val routeCache: RouteCache = RouteCache.None
) : MikrotikClient {
    /**
     * Transport chosen for the current target; null means the next route() call must probe again.
     */
    private var active: MikrotikClient? = null
    /**
     * Router passed to the last connect(), used to probe REST hosts and to key the cache; null
     * after disconnect() or before any connect().
     */
    private var restRouter: RouterConfig? = null
    /**
     * Either "API" or "REST" once a probe has succeeded, or a non-blank value loaded from the
     * cache at connect().
     */
    private var transportHint: String? = null
    /**
     * Serialises transport selection so that concurrent callers do not run overlapping probes that
     * reconnect the shared REST client.
     */
    private val selectionMutex = Mutex()

    override fun connect(router: RouterConfig) {
        // Reconnecting to the same target keeps the chosen transport and only refreshes the stored
        // config, so repeated connect() calls do not force a new probe.
        if (restRouter?.sameConnectionTarget(router) == true) {
            // Même cible de connexion : on garde le transport déjà choisi.
            restRouter = router
            return
        }
        // A new target drops any earlier choice before the hint is read.
        active = null; restRouter = router
        // A blank cached value is treated as no hint.
        transportHint = routeCache.get(transportKey(router))?.takeIf { it.isNotBlank() }
        binary.connect(router)
        val host = router.apiHost()
        val port = router.portForHost(host, RouterProtocol.WEBFIG)
        // Pas de REST vers un port de service propre au VPS sur l'hôte passerelle.
        if (port > 0 && !(router.isGatewayHost(host) && isVpsOwnServicePort(port))) {
            rest.connect(router.copy(host = host, port = port, ambiguousLan = router.isLocalHost(host) && router.ambiguousLan))
        }
    }

    override fun disconnect() {
        binary.disconnect(); rest.disconnect(); active = null; restRouter = null
    }

    private suspend fun transport(): MikrotikClient = selectionMutex.withLock { chooseTransport() }

    /**
     * Order of preference: the cached choice, then the hinted transport, then binary API, then
     * REST across candidate hosts. If nothing answers, binary is kept as active without updating
     * the hint or cache, so failures surface from it until route() clears it.
     */
    private suspend fun chooseTransport(): MikrotikClient {
        active?.let { return it }
        val router = restRouter
        // With a REST hint, REST is tried before binary. Example: the cache holds "REST" but every
        // REST host fails while binary answers, so the hint and cache switch to "API".
        if (transportHint == "REST" && router != null) {
            resolveRest(router)?.let { return win(it, router, "REST") }
            if (binary.testConnection().isSuccess) return win(binary, router, "API")
            active = binary
            return binary
        }
        if (binary.testConnection().isSuccess) return win(binary, router, "API")
        // Without a router config there are no candidate hosts, so REST is only tested as it is
        // currently connected.
        if (router == null) {
            if (rest.testConnection().isSuccess) return win(rest, null, "REST")
            active = binary
            return binary
        }
        resolveRest(router)?.let { return win(it, router, "REST") }
        active = binary
        return binary
    }

    /**
     * Tries each candidate host in order and returns the REST client on the first one that
     * answers. The client stays connected to the last host tried even when all of them fail.
     */
    private suspend fun resolveRest(router: RouterConfig): MikrotikClient? {
        for (host in router.candidateHosts()) {
            val port = router.portForHost(host, RouterProtocol.WEBFIG)
            // Applies the same skip rule as connect(): no usable port, or a VPS service port on
            // the gateway host.
            if (port <= 0 || (router.isGatewayHost(host) && isVpsOwnServicePort(port))) continue
            val isLocal = router.isLocalHost(host)
            rest.connect(router.copy(host = host, port = port, ambiguousLan = isLocal && router.ambiguousLan))
            if (rest.testConnection().isSuccess) return rest
        }
        return null
    }

    /**
     * Records a successful probe as the active transport and as the hint. It persists the choice
     * only when a router config is known, because the cache key needs its id.
     */
    private fun win(client: MikrotikClient, router: RouterConfig?, kind: String): MikrotikClient {
        active = client
        transportHint = kind
        router?.let { routeCache.put(transportKey(it), kind) }
        return client
    }

    /**
     * The cache key depends only on the router id, so two configs with the same id share one
     * remembered transport.
     */
    private fun transportKey(router: RouterConfig) = "rt_transport_${router.id}"

    /**
     * Runs one operation on the current transport. A connection failure forces a new selection,
     * and the operation is rerun only when retrySafe is true.
     */
    private suspend fun <T> route(retrySafe: Boolean = false, block: suspend (MikrotikClient) -> Result<T>): Result<T> {
        val first = transport()
        val result = block(first)
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        if (result.isSuccess || !isConnectionError(result.exceptionOrNull())) return result
        // Clearing the transport makes the next call probe again, even when this call does not
        // retry.
        active = null
        // Operations that change router state are not replayed, since the first attempt may
        // already have taken effect.
        if (!retrySafe) return result
        val second = transport()
        // If a new probe picks the same client object, rerunning would hit the same failure, so
        // the original result is returned.
        return if (second === first) result else block(second)
    }

    /**
     * Read-only queries pass true and may be sent a second time on the other transport.
     */
    override suspend fun testConnection(): Result<RouterIdentity> = route(true) { it.testConnection() }
    override suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>> = route(true) { it.listHotspotProfiles() }
    /**
     * State-changing operations use the default false and run at most once per call.
     */
    override suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> = route { it.upsertHotspotProfile(plan) }
    override suspend fun createHotspotUser(ticket: Ticket, profileName: String, comment: String, limitUptime: String, dataLimitBytes: Long?, hotspotServer: String): Result<Unit> = route { it.createHotspotUser(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer) }
    override suspend fun deleteHotspotUser(username: String): Result<Unit> = route { it.deleteHotspotUser(username) }
    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> = route { it.deployHotspotFile(relativePath, content) }
    override suspend fun systemResource(): Result<SystemResource> = route(true) { it.systemResource() }
    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> = route(true) { it.activeUsers() }
    override suspend fun removeActiveUser(id: String): Result<Unit> = route { it.removeActiveUser(id) }
    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = route(true) { it.hotspotUsers() }
    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> = route { it.setUserDisabled(id, disabled) }
    override suspend fun removeUser(id: String): Result<Unit> = route { it.removeUser(id) }
    override suspend fun discoverDevices(): Result<List<NetDevice>> = route(true) { it.discoverDevices() }
    override suspend fun listInterfaces(): Result<List<NetInterface>> = route(true) { it.listInterfaces() }
    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = route(true) { it.listHotspotServers() }
    override suspend fun ping(address: String, count: Int): Result<Int> = route(true) { it.ping(address, count) }
    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = route(true) { it.pingStats(address, count) }
    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = route { it.setClock(timezone, ntpServers) }
    override suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit> = route { it.applyNatDns(wanInterface, dnsServers) }
    override suspend fun countActiveUsers(): Result<Int> = route(true) { it.countActiveUsers() }
    override suspend fun provisionHotspot(iface: String, gatewayIp: String, poolStart: String, poolEnd: String, dnsName: String, hotspotName: String, loginBy: String): Result<List<String>> = route { it.provisionHotspot(iface, gatewayIp, poolStart, poolEnd, dnsName, hotspotName, loginBy) }
    override suspend fun enableRouterExpiry(profileName: String, validity: String, price: String, sellingPrice: String, lockUser: Boolean, notice: Boolean, retentionDays: Int): Result<Unit> = route { it.enableRouterExpiry(profileName, validity, price, sellingPrice, lockUser, notice, retentionDays) }
    override suspend fun setIdentity(name: String): Result<Unit> = route { it.setIdentity(name) }
    override suspend fun listServices(): Result<List<RouterService>> = route(true) { it.listServices() }
    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = route { it.setServiceEnabled(id, enabled) }
    override suspend fun reboot(): Result<Unit> = route { it.reboot() }
    override suspend fun backupConfig(name: String): Result<Unit> = route { it.backupConfig(name) }
    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = route(true) { it.listUserProfiles() }
    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = route { it.saveUserProfile(profile) }
    override suspend fun deleteUserProfile(id: String): Result<Unit> = route { it.deleteUserProfile(id) }
    override suspend fun listTable(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> = route(true) { it.listTable(path, filters) }
    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = route { it.addRow(path, params) }
    override suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> = route { it.setRow(path, id, params) }
    override suspend fun removeRow(path: String, id: String): Result<Unit> = route { it.removeRow(path, id) }
    override suspend fun listTableFields(path: String, filters: Map<String, String>, fields: List<String>): Result<List<Map<String, String>>> = route(true) { it.listTableFields(path, filters, fields) }
    override suspend fun setRows(path: String, ids: List<String>, params: Map<String, String>): Result<Int> = route { it.setRows(path, ids, params) }
    override suspend fun removeRows(path: String, ids: List<String>): Result<Int> = route { it.removeRows(path, ids) }
    override suspend fun addRowsBatch(path: String, rows: List<Map<String, String>>): Result<List<BatchWriteResult>> = route { it.addRowsBatch(path, rows) }
    override suspend fun runCommand(path: String, params: Map<String, String>): Result<Unit> = route { it.runCommand(path, params) }
    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> = route { it.runDetached(path, params) }
    /**
     * call() takes an arbitrary path, so it uses the non-retrying default.
     */
    override suspend fun call(path: String, params: Map<String, String>): Result<List<Map<String, String>>> = route { it.call(path, params) }


    private companion object {
        /**
         * Lowercase substrings in English and French that mark a failure as transport-level rather
         * than a rejection by the router.
         */
        private val connectionTokens = listOf(
            "refused", "econnrefused", "failed to connect", "timeout", "timed out", "unreachable",
            "reset", "no route", "socket", "connexion", "autre routeur", "injoignable"
        )

        /**
         * Decides whether route() should drop the current transport. Example: the message
         * "Connection timed out" becomes "connection timed out", which contains "timed out", so
         * this returns true. A null error gives an empty message, which matches nothing, so this
         * returns false.
         */
        fun isConnectionError(error: Throwable?): Boolean {
            // A trap means the router answered with an error, so the link itself works and a
            // different transport would not help.
            if (error is RouterOsTrapException) return false
            if (error is RouterUnreachableException) return true
            val message = error?.message.orEmpty().lowercase()
            return connectionTokens.any(message::contains)
        }
    }
}
