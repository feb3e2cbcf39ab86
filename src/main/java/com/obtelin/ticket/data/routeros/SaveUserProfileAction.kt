/*
 * Extension handing a HotspotUserProfile straight to saveUserProfile, returning that call's Result
 * unchanged.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile

suspend fun MikrotikClient.saveUserProfileAction(profile: HotspotUserProfile): Result<Unit> =
    saveUserProfile(profile)
