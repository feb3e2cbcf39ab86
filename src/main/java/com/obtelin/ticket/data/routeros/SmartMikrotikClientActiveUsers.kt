package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser

/** Request that lists the active hotspot users on the client it is run against. */
internal fun activeUsersRequest(): suspend (MikrotikClient) -> Result<List<HotspotActiveUser>> =
    { it.activeUsers() }
