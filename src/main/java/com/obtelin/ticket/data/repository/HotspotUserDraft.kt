/*
 * A hotspot user to add to the router, and the client call that adds it under /ip/hotspot/user.
 * Blank limits and a null profile or byte limit are left out of the row.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient

data class HotspotUserDraft(
    val username: String,
    val password: String,
    val profile: String?,
    val comment: String,
    val limitUptime: String,
    val limitBytesTotal: Long?,
    val server: String,
)

internal suspend fun MikrotikClient.addHotspotUser(draft: HotspotUserDraft): Result<Unit> =
    addRow("/ip/hotspot/user", buildMap {
        put("server", draft.server)
        put("name", draft.username)
        put("password", draft.password)
        draft.profile?.let { put("profile", it) }
        put("comment", draft.comment)
        if (draft.limitUptime.isNotBlank()) put("limit-uptime", draft.limitUptime)
        draft.limitBytesTotal?.let { put("limit-bytes-total", it.toString()) }
    })
