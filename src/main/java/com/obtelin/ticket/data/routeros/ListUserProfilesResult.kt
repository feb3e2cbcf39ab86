/*
 * Delegates to listUserProfiles with no arguments and returns its Result unchanged.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile

internal suspend fun MikrotikClient.listUserProfilesResult(): Result<List<HotspotUserProfile>> =
    listUserProfiles()
