/*
 * Maps RouterOS hotspot user profile rows to HotspotUserProfile objects and writes them back, and
 * offers generic list and add calls for any REST table path. Each method runs inside runCatching,
 * so request or parsing failures come back as a failed Result and are not thrown.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile
import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file holds one part of the RouterOsClient class: the hotspot user profile
// operations and the generic table and row helpers that sit on the RouterOS REST API.
// Members used here but declared in other parts of the class:
//   private suspend fun getRows(path: String): List<Map<String, String>>
//   private suspend fun putAdd(path: String, payload: JsonObject)
//   private suspend fun patchSet(path: String, id: String, payload: JsonObject)
//   private suspend fun deleteId(path: String, id: String)
class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null

    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = runCatching {
        // Missing keys become empty strings, with two exceptions: shared-users defaults to 1, and
        // limit-bytes-total becomes null when it is absent or not a whole number, so "abc" gives
        // null.
        getRows("/rest/ip/hotspot/user/profile").map { row ->
            HotspotUserProfile(
                id = row[".id"].orEmpty(),
                name = row["name"].orEmpty(),
                rateLimit = row["rate-limit"].orEmpty(),
                sharedUsers = row["shared-users"] ?: "1",
                sessionTimeout = row["session-timeout"].orEmpty(),
                limitBytesTotal = row["limit-bytes-total"]?.toLongOrNull(),
                onLogin = row["on-login"].orEmpty(),
            )
        }
    }

    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = runCatching {
        val fields = hotspotUserProfileFields(profile)
        val payload = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        // A blank id means the profile is not on the router yet, so it is created; otherwise the
        // row with that id is updated.
        if (profile.id.isBlank()) {
            putAdd("/rest/ip/hotspot/user/profile", payload)
        } else {
            patchSet("/rest/ip/hotspot/user/profile", profile.id, payload)
        }
    }

    override suspend fun deleteUserProfile(id: String): Result<Unit> = runCatching {
        deleteId("/rest/ip/hotspot/user/profile", id)
    }

    override suspend fun listTable(
        path: String,
        filters: Map<String, String>,
    ): Result<List<Map<String, String>>> = runCatching {
        // The path is appended directly, so it needs a leading slash: "/ip/pool" becomes
        // "/rest/ip/pool".
        val rows = getRows("/rest$path")
        if (filters.isEmpty()) {
            rows
        } else {
            // All filters must match exactly; a row that lacks a filter key gives null for it and
            // is dropped.
            rows.filter { row -> filters.all { (k, v) -> row[k] == v } }
        }
    }

    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        // Every value is sent as a JSON string.
        val payload = buildJsonObject { params.forEach { (k, v) -> put(k, v) } }
        putAdd("/rest$path", payload)
    }

}
