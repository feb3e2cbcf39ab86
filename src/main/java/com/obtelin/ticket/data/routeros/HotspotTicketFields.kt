/*
 * Builds the string-keyed field maps for hotspot users, user profiles and plan profiles, and turns
 * raw server and profile rows into sorted HotspotServer models. Each builder validates its input
 * before returning and throws IllegalArgumentException with a French message on a blank server, a
 * negative byte limit or a nonzero profile quota.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.Ticket

fun hotspotTicketFields(
    ticket: Ticket,
    profile: String,
    comment: String,
    uptime: String,
    bytes: Long?,
    server: String
): Map<String, String> = buildMap {
    if (server.isBlank()) throw IllegalArgumentException("Choisissez un serveur hotspot.")
    put("server", server)
    put("name", ticket.username)
    put("password", ticket.password)
    put("profile", profile)
    put("comment", comment)
    // A blank uptime or a null bytes value adds no key at all, while bytes of 0 is still sent as
    // "0".
    if (uptime.isNotBlank()) put("limit-uptime", uptime)
    if (bytes != null) {
        if (bytes < 0L) throw IllegalArgumentException("Limite de données invalide.")
        put("limit-bytes-total", bytes.toString())
    }
}

fun mapHotspotServers(
    servers: List<Map<String, String>>,
    profiles: List<Map<String, String>>
): List<HotspotServer> {
    // associate keeps the last row when two profiles share a name.
    val portalByProfile = profiles.associate { profile ->
        val name = profile["name"].orEmpty()
        val dnsName = profile["dns-name"]
        val address = when {
            !dnsName.isNullOrBlank() -> dnsName
            else -> profile["hotspot-address"].orEmpty().takeUnless { it == "0.0.0.0" }.orEmpty()
        }
        name to address
    }
    return servers
        .map {
            HotspotServer(
                name = it["name"].orEmpty(),
                iface = it["interface"].orEmpty(),
                profile = it["profile"].orEmpty(),
                disabled = it["disabled"] == "true" || it["disabled"] == "yes",
                dnsName = portalByProfile[it["profile"]].orEmpty(),
                invalid = it["invalid"] == "true" || it["invalid"] == "yes"
            )
        }
        .filter { it.name.isNotBlank() }
        .distinctBy { it.name }
        .sortedBy { it.name.lowercase() }
}

fun hotspotPlanProfileFields(plan: InternetPlan, name: String): Map<String, String> = mapOf(
    "name" to name,
    "session-timeout" to RouterOsClient.formatDuration(plan.durationMinutes),
    "shared-users" to plan.sharedUsers.coerceAtLeast(1).toString(),
    "status-autorefresh" to "1m",
    "rate-limit" to plan.rateLimit.orEmpty(),
    "address-pool" to plan.addressPool.orEmpty().ifBlank { "none" },
    "parent-queue" to plan.parentQueue.orEmpty().ifBlank { "none" }
)

fun hotspotUserProfileFields(profile: HotspotUserProfile): Map<String, String> {
    // A null or zero quota passes, but any other value throws.
    if (profile.dataLimitBytes != null && profile.dataLimitBytes != 0L) {
        throw IllegalArgumentException("Le quota de données se règle dans le forfait ou à la génération des tickets, pas dans le profil MikroTik.")
    }
    return mapOf(
        "name" to profile.name,
        "shared-users" to profile.sharedUsers.ifBlank { "1" },
        "rate-limit" to profile.rateLimit,
        "session-timeout" to profile.sessionTimeout.ifBlank { "0s" }
    )
}
