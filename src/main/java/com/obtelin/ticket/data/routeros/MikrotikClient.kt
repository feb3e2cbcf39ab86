/*
 * Defines the contract for talking to a MikroTik router: connection setup, hotspot provisioning,
 * monitoring, setup-wizard steps, administration and direct path access. Every operation except
 * connect and disconnect suspends and reports through a Result, so callers branch on success or
 * failure instead of catching exceptions. The bulk helpers and call have default bodies built only
 * from addRow, setRow, removeRow and runCommand. An implementation therefore gets them by
 * supplying those primitives, and may override them.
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

import java.util.concurrent.CancellationException

/**
 * Contrato del cliente MikroTik.
 */
interface MikrotikClient {
    /**
     * connect and disconnect neither suspend nor return a Result, so unlike the rest of the
     * contract they pass no success or failure value back to the caller.
     */
    fun connect(router: RouterConfig)
    fun disconnect()

    /** Comprueba conectividad. Devuelve la identidad del router. */
    suspend fun testConnection(): Result<RouterIdentity>

    // --- Hotspot provisioning ---
    suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>>
    suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String>
    /**
     * dataLimitBytes is nullable, so a caller may omit a data cap. hotspotServer falls back to
     * "all" when it is not given.
     */
    suspend fun createHotspotUser(
        ticket: Ticket, profileName: String, comment: String,
        limitUptime: String, dataLimitBytes: Long?, hotspotServer: String = "all",
    ): Result<Unit>

    /** Elimina un usuario hotspot por nombre. */
    suspend fun deleteHotspotUser(username: String): Result<Unit>

    /** Sube un archivo del hotspot al router.
     *  [relativePath] es la ruta relativa al directorio del hotspot (p.ej. "login.html"). */
    suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit>

    // --- Monitoreo ---
    suspend fun systemResource(): Result<SystemResource>
    suspend fun activeUsers(): Result<List<HotspotActiveUser>>
    suspend fun removeActiveUser(id: String): Result<Unit>

    // --- Usuarios Hotspot ---
    suspend fun hotspotUsers(): Result<List<HotspotUserInfo>>
    /**
     * setUserDisabled and removeUser address hotspot users by id, unlike deleteHotspotUser, which
     * addresses them by name. Callers must pass the matching key.
     */
    suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit>
    suspend fun removeUser(id: String): Result<Unit>

    // --- Descubrimiento ---
    suspend fun discoverDevices(): Result<List<NetDevice>>

    // --- Asistente de configuración ---
    suspend fun listInterfaces(): Result<List<NetInterface>>
    suspend fun listHotspotServers(): Result<List<HotspotServer>>
    /**
     * The success value is the number of replies; pingStats returns a full PingStats instead.
     */
    suspend fun ping(address: String, count: Int): Result<Int>
    suspend fun pingStats(address: String, count: Int): Result<PingStats>
    suspend fun setClock(timezone: String, ntpServers: String): Result<Unit>
    suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit>
    suspend fun countActiveUsers(): Result<Int>
    suspend fun provisionHotspot(
        iface: String, gatewayIp: String, poolStart: String, poolEnd: String,
        dnsName: String, hotspotName: String, loginBy: String,
    ): Result<List<String>>
    /** Activa en el perfil [profileName] el vencimiento gestionado por el propio router. */
    suspend fun enableRouterExpiry(
        profileName: String, validity: String, price: String,
        sellingPrice: String = "0", lockUser: Boolean = false, notice: Boolean = false,
        retentionDays: Int = 7,
    ): Result<Unit>

    // --- Administración del router ---
    suspend fun setIdentity(name: String): Result<Unit>
    suspend fun listServices(): Result<List<RouterService>>
    suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit>
    suspend fun reboot(): Result<Unit>
    suspend fun backupConfig(name: String): Result<Unit>
    suspend fun listUserProfiles(): Result<List<HotspotUserProfile>>
    /**
     * saveUserProfile takes a whole HotspotUserProfile, while deleteUserProfile needs only its id.
     */
    suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit>
    suspend fun deleteUserProfile(id: String): Result<Unit>

    // --- Acceso directo a rutas RouterOS ---
    /** Lee las filas de una ruta RouterOS (p. ej. "ip/firewall/filter") que cumplen [filters]. */
    suspend fun listTable(path: String, filters: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>

    /** Igual que [listTable], pero pidiendo solo [fields].
     *  Por defecto delega en [listTable] e ignora [fields]. */
    suspend fun listTableFields(
        path: String,
        filters: Map<String, String> = emptyMap(),
        fields: List<String> = emptyList(),
    ): Result<List<Map<String, String>>> = listTable(path, filters)

    /**
     * Añade varias filas a [path]. Por defecto, un [addRow] por fila: Ok si tuvo éxito, Failed con
     * el mensaje si el router devolvió un trap, Unknown ante otros errores.
     */
    suspend fun addRowsBatch(path: String, rows: List<Map<String, String>>): Result<List<BatchWriteResult>> = runCatching {
        // Rows are added one at a time in list order, and a failed row does not stop the rest;
        // each outcome becomes its own entry. With three rows where the second traps, the result
        // is [Ok, Failed(message), Ok]. A trap with no message gives Failed(""). Cancellation is
        // rethrown rather than recorded, which ends the loop.
        rows.map { row ->
            addRow(path, row).fold(
                onSuccess = { BatchWriteResult.Ok },
                onFailure = { e ->
                    when (e) {
                        is CancellationException -> throw e
                        is RouterOsTrapException -> BatchWriteResult.Failed(e.message ?: "")
                        else -> BatchWriteResult.Unknown
                    }
                },
            )
        }
    }

    /** Aplica [params] a cada elemento de [ids]. Por defecto, un [setRow] por id; devuelve el número de ids. */
    suspend fun setRows(path: String, ids: List<String>, params: Map<String, String>): Result<Int> = runCatching {
        // getOrThrow stops at the first failing id, and runCatching turns that into the returned
        // failure; ids already updated stay updated. For ids [a, b, c] with b failing, a is
        // changed, c is never tried, and no count is returned.
        for (id in ids) setRow(path, id, params).getOrThrow()
        // The count is just the list size, returned only when every setRow succeeded. An empty
        // list yields success with 0.
        ids.size
    }

    /** Elimina cada elemento de [ids]. Por defecto, un [removeRow] por id; devuelve el número de ids. */
    suspend fun removeRows(path: String, ids: List<String>): Result<Int> = runCatching {
        // Same stop-at-first-failure rule as setRows: earlier ids stay removed and later ones are
        // not attempted.
        for (id in ids) removeRow(path, id).getOrThrow()
        ids.size
    }

    /** Agrega una entrada a la ruta con los pares campo=valor. */
    suspend fun addRow(path: String, params: Map<String, String>): Result<Unit>

    /** Actualiza el elemento [id] en [path] con los pares campo=valor. */
    suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit>

    /** Elimina el elemento [id] de la ruta [path]. */
    suspend fun removeRow(path: String, id: String): Result<Unit>

    /** Ejecuta una acción en [path] con [params] (p.ej. "ip/arp/print", "system/reboot"). */
    suspend fun runCommand(path: String, params: Map<String, String>): Result<Unit>

    /**
     * Ejecuta un comando en [path] con [params] y devuelve las filas de respuesta.
     * Por defecto delega en [runCommand] y devuelve una lista vacía.
     */
    suspend fun call(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>> =
        runCommand(path, params).map { emptyList() }

    /**
     * Ejecuta una acción en [path] con [params] sin esperar la respuesta.
     */
    suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit>
}
