/*
 * Manages an hourly consumption sampler on a RouterOS router through RouterOps. It installs or
 * updates a script and a scheduler, both named "jpc-conso", removes that scheduler to stop
 * sampling, and runs the script on demand. Samples are read back from the source of a separate
 * script, "jpc-conso-data", parsed by Consumption.parseBuffer and merged into a ConsoHistory by
 * sync. Other helpers read the router's WAN links, its clock date and its hotspot user counts per
 * profile.
 */
package com.obtelin.ticket.data.conso

import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Pont entre la logique pure de [Consumption] et le routeur : lecture/écriture/suppression
 * RouterOS du script échantillonneur + planificateur, et lecture du buffer persistant.
 */
class ConsumptionService(private val ops: RouterOps) {

    /** Vrai si le planificateur du relevé existe et n'est pas désactivé. */
    suspend fun recording(): Boolean =
        ops.rows("/system/scheduler").any { it["name"] == "jpc-conso" && it["disabled"] != "true" }

    /** (Ré)installe le relevé toutes les heures et l'exécute immédiatement. */
    suspend fun enable(): String {
        // The script is looked up by name so that a repeated enable updates it instead of adding a
        // duplicate; only the first match is touched.
        val script = ops.rows("/system/script").firstOrNull { it["name"] == "jpc-conso" }
        // These fields are shared by create and update; "name" is added only on creation, because
        // set addresses the row by its .id.
        val scriptRow = mapOf(
            "source" to Consumption.SAMPLE_SCRIPT,
            "comment" to "Nimbora : relevé de consommation",
            "policy" to "read,write,test",
        )
        // getOrThrow aborts enable on any router error, so the scheduler is left untouched if the
        // script write fails.
        if (script == null) ops.add("/system/script", scriptRow + ("name" to "jpc-conso")).getOrThrow()
        else ops.set("/system/script", script[".id"]!!, scriptRow).getOrThrow()

        val sched = ops.rows("/system/scheduler").firstOrNull { it["name"] == "jpc-conso" }
        val schedRow = mapOf(
            "interval" to "1h",
            "on-event" to "/system script run jpc-conso",
            "comment" to "Nimbora : relevé horaire de consommation",
            "disabled" to "no",
            "policy" to "read,write,test",
        )
        // start-time is sent only on creation, so an existing scheduler keeps its own start time,
        // while "disabled" set to no re-enables one that was switched off.
        if (sched == null) ops.add("/system/scheduler", schedRow + mapOf("name" to "jpc-conso", "start-time" to "startup")).getOrThrow()
        else ops.set("/system/scheduler", sched[".id"]!!, schedRow).getOrThrow()

        // This runs after the script is written, so the first sample uses the new source.
        sampleNow()
        return "relevé de consommation activé (toutes les heures, conservé par le routeur)"
    }

    /** Supprime le planificateur. Le buffer persistant est conservé. */
    suspend fun disable(): String {
        // Every scheduler with this name is removed, so duplicates are cleared too; rows without
        // an .id are skipped.
        ops.rows("/system/scheduler")
            .filter { it["name"] == "jpc-conso" }
            .forEach { s -> s[".id"]?.let { ops.remove("/system/scheduler", it).getOrThrow() } }
        return "relevé de consommation arrêté (l'historique déjà collecté est conservé)"
    }

    /** Déclenche un relevé immédiat. */
    suspend fun sampleNow() {
        val id = ops.rows("/system/script").firstOrNull { it["name"] == "jpc-conso" }?.get(".id")
            ?: return
        // The result of run is not checked, so a failed run does not throw here.
        ops.run("/system/script/run", mapOf(".id" to id))
    }

    /** Lit le buffer persistant (peut être vide). */
    suspend fun buffer(): List<ConsoSample> =
        Consumption.parseBuffer(
            ops.rows("/system/script").firstOrNull { it["name"] == "jpc-conso-data" }?.get("source").orEmpty(),
        )

    /** Liens WAN détectés sur le routeur (vide en cas d'échec). */
    suspend fun wan(): List<String> =
        runCatching { ops.sides().wan }.getOrDefault(emptyList())

    /** Date du jour du routeur, sinon null. */
    suspend fun routerToday(): LocalDate? {
        // Only the first clock row is read; a missing date or time is passed on as an empty
        // string.
        val c = ops.rows("/system/clock").firstOrNull() ?: return null
        return TempAccess.parseRouterDateTime(c["date"].orEmpty(), c["time"].orEmpty())?.date
    }

    /** Intègre le buffer dans [h] et renvoie l'historique. */
    suspend fun sync(h: ConsoHistory): ConsoHistory = Consumption.ingest(h, buffer())

    /** Comptes hotspot (hors comptes par défaut) regroupés par profil. */
    suspend fun usersPerPlan(): Map<String, Int> =
        ops.rows("/ip/hotspot/user")
            .filter { it["default"] != "true" }
            .groupingBy { it["profile"].orEmpty() }
            .eachCount()

    /**
     * This uses the device's own clock and time zone, unlike routerToday, which reads the router's
     * clock.
     */
    fun now(): LocalDateTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
}
