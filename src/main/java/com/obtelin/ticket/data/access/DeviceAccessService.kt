/*
 * Reads and changes a device's temporary access on the router: NAT and filter rules tagged per
 * device, plus a wake-up scheduler entry. states() rebuilds every device's state from the
 * scheduler and NAT tables. setAccess and closeNow both toggle the tagged rules, then delete the
 * device's scheduler entries, and only setAccess adds a new one. A failing call aborts the rest,
 * but earlier steps stay applied.
 */
package com.obtelin.ticket.data.access

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * État et droits d'accès temporaire des points sur le routeur : règles de la
 * passerelle marquées par point et planification de réveil.
 *
 * ## Ouvrir, c'est les deux clefs d'un coup
 *
 * [setAccess] rallume les règles de la passerelle **et** pose la
 * planification de réveil.
 */
class DeviceAccessService(private val repo: RouterRepository) {

    private val nat = "/ip/firewall/nat"
    private val filter = "/ip/firewall/filter"
    private val scheduler = "/system/scheduler"

    /** État de tous les points, lu dans les planifications et les règles NAT. */
    suspend fun states(): Result<Map<Int, TempAccess.State>> = runCatching {
        // Entries unknown to deviceIdOf are dropped; a missing date leaves just the time, so
        // start-time 08:00:00 alone gives "08:00:00". With two entries for one id, toMap keeps the
        // last.
        val schedules = repo.listTable(scheduler).getOrThrow()
            .mapNotNull { s ->
                TempAccess.deviceIdOf(s["name"])?.let { id ->
                    id to "${s["start-date"].orEmpty()} ${s["start-time"].orEmpty()}".trim()
                }
            }
            .toMap()

        val rules = repo.listTable(nat).getOrThrow().filter {
            it["comment"].orEmpty().startsWith("jpc-dev-")
        }
        // A prefixed comment without an integer after it is skipped; duplicate ids merge in toSet
        // below.
        val ruleIds = rules.mapNotNull {
            it["comment"]?.removePrefix("jpc-dev-")?.toIntOrNull()
        }

        // Union : un point apparaît dès qu'il a une règle ou une planification.
        (ruleIds.toSet() + schedules.keys).associateWith { id ->
            val mine = rules.filter { it["comment"] == TempAccess.ruleTag(id) }
            // A device known only from its scheduler has no rules, so closed is false; one
            // disabled rule out of two is also false.
            TempAccess.State(
                deviceId = id,
                expiresAt = schedules[id],
                // « Tout fermé » et non « un fermé ».
                closed = mine.isNotEmpty() && mine.all { it["disabled"] == "true" },
            )
        }
    }

    /**
     * @param minutes `null` = un accès sans réveil.
     * @return la date et l'heure de réveil planifiées, ou `null` sans réveil.
     */
    suspend fun setAccess(deviceId: Int, minutes: Int?): Result<String?> = runCatching {
        // Les règles d'abord, puis l'ancienne planification est retirée.
        setRulesEnabled(deviceId, enabled = true)
        // Removing before adding keeps setAccess from piling up wake-ups when called again.
        removeScheduler(deviceId)

        // Sans durée, aucun réveil n'est posé.
        if (minutes == null) return@runCatching null

        val clock = repo.listTable("/system/clock").getOrThrow().firstOrNull()
            ?: error("Horloge du routeur illisible.")
        // A null result means the clock strings were unusable and becomes the error below.
        val params = TempAccess.schedulerParams(
            deviceId,
            routerDate = clock["date"].orEmpty(),
            routerTime = clock["time"].orEmpty(),
            minutes = minutes,
        ) ?: error("Format d'horloge du routeur non reconnu (${clock["date"]}).")
        repo.addRow(scheduler, params).getOrThrow()
        "${params["start-date"]} ${params["start-time"]}"
    }

    /** Referme un point tout de suite et retire son réveil. */
    suspend fun closeNow(deviceId: Int): Result<Unit> = runCatching {
        setRulesEnabled(deviceId, enabled = false)
        removeScheduler(deviceId)
    }

    private suspend fun removeScheduler(deviceId: Int) {
        repo.listTable(scheduler).getOrThrow()
            .filter { it["name"] == TempAccess.schedulerName(deviceId) }
            .mapNotNull { it[".id"] }
            .forEach { repo.removeRow(scheduler, it).getOrThrow() }
    }

    private suspend fun setRulesEnabled(deviceId: Int, enabled: Boolean) {
        val tag = TempAccess.ruleTag(deviceId)
        listOf(nat, filter).forEach { path ->
            repo.listTable(path).getOrThrow()
                .filter { it["comment"] == tag }
                .mapNotNull { it[".id"] }
                .forEach {
                    // Every row carrying the tag is rewritten, so repeated calls give the same
                    // result and an untagged device changes nothing.
                    repo.setRow(path, it, mapOf("disabled" to if (enabled) "no" else "yes")).getOrThrow()
                }
        }
    }
}
