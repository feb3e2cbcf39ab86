/*
 * The router registry and the door to the active router. Routers are stored in SQLite
 * (RouterEntity); the active one is flagged there and mirrored in AppPreferences.activeRouterId,
 * through which the router-scoped settings are read. Table access connects the client to the active
 * router first, then hands the call to the MikrotikClient.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.RouterEntity
import com.obtelin.ticket.domain.model.RouterConfig

class RouterRepository(
    internal val db: ObteLinDatabase,
    internal val client: MikrotikClient,
    private val prefs: AppPreferences,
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
        val router = getActiveRouter() ?: error("Aucun routeur actif")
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

    /** Whether the active router answers now, on a fresh connection (e.g. after a reboot). */
    suspend fun activeReachable(): Boolean {
        connectedTo = null
        return runCatching { ensureConnected() }.isSuccess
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
