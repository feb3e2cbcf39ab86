/*
 * Keeps hotspot expiry working on a RouterOS router through the injected client, and reports on
 * it. ensureGuardScheduler reads the scheduler row and adds or updates it only when it is missing,
 * its comment differs or it is disabled, then rereads it to confirm. expiryDiagnostics only reads
 * the scheduler and profile tables and never writes.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.MikrotikScripts
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlanRepository @Inject constructor(
    private val client: MikrotikClient,
) {

    private companion object {
        const val TABLE_PROFILES = "/ip/hotspot/user/profile"
        const val TABLE_SCHEDULER = "/system/scheduler"
        const val SCHEDULER_NAME = "jpc-guard"
    }

    /**
     * Every failure comes back inside the Result rather than being thrown: a scheduler blocked by
     * device mode, a missing id, or a reread row that is absent or still disabled. A comment that
     * differs from guardComment(retention) forces a rewrite, so a new retention value replaces the
     * old script.
     */
    private suspend fun ensureGuardScheduler(retention: Int): Result<Unit> = runCatching {
        if (schedulerBlockedByDeviceMode()) {
            error("le mode appareil du routeur interdit le planificateur (scheduler)")
        }

        val script = MikrotikScripts.guard(retention)
        val comment = MikrotikScripts.guardComment(retention)

        val existing = readGuardScheduler(this)

        if (existing == null) {
            client.addRow(
                TABLE_SCHEDULER,
                mapOf(
                    "name" to SCHEDULER_NAME,
                    "start-time" to "startup",
                    "interval" to "1m",
                    "on-event" to script,
                    "comment" to comment,
                ),
            ).getOrThrow()
        } else if (
            existing["comment"] != comment || existing["disabled"] == "true"
        ) {
            // setRow addresses the row by its .id, so a row without one cannot be updated.
            val id = existing[".id"]
                ?: error("identifiant du planificateur introuvable")
            client.setRow(
                TABLE_SCHEDULER,
                id,
                mapOf(
                    "interval" to "1m",
                    "on-event" to script,
                    "comment" to comment,
                    "disabled" to "no",
                ),
            ).getOrThrow()
        }

        // Vérification de second ordre : on relit le routeur plutôt que de faire
        // confiance à l'écriture.
        val verification = readGuardScheduler(this)
            ?: error("le routeur n'a pas enregistré le planificateur")

        if (verification["disabled"] == "true") {
            error("le planificateur est resté désactivé")
        }
    }

    // ---------------------------------------------------------------------
    // Diagnostic
    // ---------------------------------------------------------------------

    suspend fun expiryDiagnostics(): ExpiryDiagnostics = withContext(Dispatchers.Default) {
        val clock = getRouterClock().getOrNull()
        // A failed read gives an empty list, so the scheduler becomes null instead of aborting the
        // diagnostic.
        val scheduler = client.listTableFields(
            TABLE_SCHEDULER,
            mapOf("name" to SCHEDULER_NAME),
            listOf("name", "comment", "disabled"),
        ).getOrDefault(emptyList()).firstOrNull()
        // Profile rows whose read fails are treated as absent, which leaves both profile sets
        // empty.
        val profiles = client.listTableFields(TABLE_PROFILES, fields = listOf("name", "on-login"))
            .getOrDefault(emptyList())
            .map { ProfileEngine.fromProfileRow(it) }

        ExpiryDiagnostics(
            clock = clock,
            profilesWithEngine = profiles.filter { it.hasMarker }.map { it.name }.toSet(),
            profilesUpToDate = if (scheduler == null) {
                emptySet()
            } else {
                profiles.filter { it.upToDate }.map { it.name }.toSet()
            },
            clockDriftMinutes = clock?.let { clockDriftMinutes(it) },
            schedulerPresent = scheduler != null,
            schedulerEnabled = scheduler != null && scheduler["disabled"] != "true",
            schedulerVersion = scheduler?.get("comment").orEmpty(),
        )
    }

}
