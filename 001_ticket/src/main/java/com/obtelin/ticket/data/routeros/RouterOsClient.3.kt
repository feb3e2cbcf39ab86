/*
 * Manages hotspot user profiles and hotspot users on a router through its REST paths. It lists
 * profiles, creates or updates a profile from a plan, adds a ticket user, and deletes a user by
 * name. Each operation runs inside runCatching, so any thrown failure returns as a failed Result
 * instead of propagating. Updating a profile and deleting a user both first read the full row list
 * and match by name to find the internal ".id" that the update and delete calls need.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.Ticket
import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Implementación REST de MikrotikClient: perfiles y usuarios hotspot.
 */
class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null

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
            profileName = profileName,
            comment = comment,
            limitUptime = limitUptime,
            dataLimitBytes = dataLimitBytes,
            hotspotServer = hotspotServer,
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

}
