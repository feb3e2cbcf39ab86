package com.obtelin.ticket.data.routeros

/** Request that deletes the hotspot user [username] on the client it is run against. */
internal fun deleteHotspotUserRequest(username: String): suspend (MikrotikClient) -> Result<Unit> =
    { it.deleteHotspotUser(username) }
