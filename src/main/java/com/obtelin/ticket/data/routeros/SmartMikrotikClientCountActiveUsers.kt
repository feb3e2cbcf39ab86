package com.obtelin.ticket.data.routeros

/** Request that counts the active hotspot users on the client it is run against. */
internal fun countActiveUsersRequest(): suspend (MikrotikClient) -> Result<Int> =
    { it.countActiveUsers() }
