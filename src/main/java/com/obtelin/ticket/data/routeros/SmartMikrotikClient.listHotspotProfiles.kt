/*
 * Holds a shared block that returns the hotspot profiles listed by the client it receives.
 */
package com.obtelin.ticket.data.routeros

internal val listHotspotProfilesBlock: suspend (MikrotikClient) -> Result<List<HotspotProfileDto>> =
    { it.listHotspotProfiles() }
