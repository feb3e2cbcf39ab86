/*
 * Holds a shared block that returns the hotspot servers listed by the client it is given.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotServer

internal val listHotspotServersBlock: suspend (MikrotikClient) -> Result<List<HotspotServer>> =
    { it.listHotspotServers() }
