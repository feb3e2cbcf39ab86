/*
 * Builds a per-user Hotspot consumption report from a MikroTik router, and disconnects Hotspot
 * users by deleting their router rows. consumptionReport reads the profile table, then the user
 * table, matches plan prices by router profile name, picks a current time, and passes everything
 * to ConsumptionCalculator.compute. disconnectUsers scans the active-session table and then the
 * cookie table, removing rows whose user is in the given set. Both go through the same
 * MikrotikClient.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.report.ConsumptionCalculator
import com.obtelin.ticket.data.report.ConsumptionReport
import com.obtelin.ticket.data.report.ConsumptionWindow
import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class PlanRepository(
    private val client: MikrotikClient,
) {

    // ---------------------------------------------------------------------
    // Informe de consumo (Hotspot)
    // ---------------------------------------------------------------------

    /**
     * Calcula el informe de consumo por usuario del Hotspot a partir de
     * la tabla `/ip/hotspot/user` y de los perfiles del router.
     *
     * El precio se obtiene cruzando el `profile` con el `price` del Plan
     * (campo `routerProfileName` -> coincide con el nombre que esta en
     * MikroTik).
     */
    suspend fun consumptionReport(window: ConsumptionWindow): Result<ConsumptionReport> =
        withContext(Dispatchers.Default) {
            // A failure in either table read (via getOrThrow) or in the calculator is caught here
            // and returned as a failed Result instead of being thrown.
            runCatching {
                // Dos lecturas: la tabla de perfiles y la de usuarios.
                val profileRows = client.listTableFields(
                    "/ip/hotspot/user/profile",
                    fields = listOf("name", "on-login"),
                ).getOrThrow()
                // Keyed by profile name. If two rows share a name, associateBy keeps the last one.
                val profiles: Map<String, ProfileEngine> = profileRows
                    .map { ProfileEngine.fromProfileRow(it) }
                    .associateBy { it.name }
                val rows = client.listTableFields(
                    "/ip/hotspot/user",
                    fields = listOf(
                        "name", "profile",
                        "comment", "uptime",
                        "bytes-in", "bytes-out",
                        "disabled",
                    ),
                ).getOrThrow()
                // Precios por routerProfileName -> InternetPlan.price.
                val prices: Map<String, Double> = listPlans()
                    .mapNotNull { p -> p.routerProfileName?.let { it to p.price } }
                    .toMap()

                // Reloj del router (si falla, parece sin ajustar o no se puede
                // interpretar, se usa el del telefono).
                val now: LocalDateTime = getRouterClock().getOrNull()
                    ?.takeUnless { it.looksUnset }
                    ?.let { parseRouterLocalDateTime(it) }
                    ?: Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                ConsumptionCalculator.compute(rows, profiles, prices, now, window)
            }
        }

    /**
     * Desconecta usuarios del Hotspot: borra la sesion activa y su cookie
     * para que no se reconecten solos. Los errores de cada tabla se ignoran.
     */
    suspend fun disconnectUsers(names: Set<String>) {
        // Returning early skips both router reads when no name could match.
        if (names.isEmpty()) return
        for (path in listOf("/ip/hotspot/active", "/ip/hotspot/cookie")) {
            // Each path has its own runCatching, so a failure on the active table still lets the
            // cookie table be processed. A failed list read becomes an empty list, so nothing is
            // removed.
            runCatching {
                val list = client.listTableFields(path, fields = listOf("user")).getOrNull() ?: emptyList()
                // Rows without an .id entry are skipped.
                val targetIds = list
                    .filter { it["user"] in names }
                    .mapNotNull { it[".id"] }
                // The result of removeRows is not checked.
                if (targetIds.isNotEmpty()) client.removeRows(path, targetIds)
            }
        }
    }

    /** Suma N segundos a un [LocalDateTime] interpretandolo en UTC. */
    private fun LocalDateTime.plusSeconds(seconds: Long): LocalDateTime {
        // UTC has no daylight-saving shifts, so adding 3600 seconds to 10:00 always gives 11:00.
        val tz = TimeZone.UTC
        val instant = this.toInstant(tz).plus(seconds.toDuration(DurationUnit.SECONDS))
        return instant.toLocalDateTime(tz)
    }
}
