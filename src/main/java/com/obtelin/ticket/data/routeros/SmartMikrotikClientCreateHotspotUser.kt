package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.Ticket

/** Request that creates the hotspot user for [ticket] on the client it is run against. */
internal fun createHotspotUserRequest(
    ticket: Ticket,
    profileName: String,
    comment: String,
    limitUptime: String,
    dataLimitBytes: Long?,
    hotspotServer: String,
): suspend (MikrotikClient) -> Result<Unit> =
    { it.createHotspotUser(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer) }
