/*
 * Holds one reusable block that fetches hotspot users from whichever client runs it.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserInfo

internal val hotspotUsersBlock: suspend (MikrotikClient) -> Result<List<HotspotUserInfo>> =
    { it.hotspotUsers() }
