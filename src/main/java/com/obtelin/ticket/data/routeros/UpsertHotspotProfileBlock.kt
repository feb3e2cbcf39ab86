/*
 * Binds a plan into a suspend block that upserts its hotspot profile, yielding the client's string
 * result.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.InternetPlan

internal fun upsertHotspotProfileBlock(plan: InternetPlan): suspend (MikrotikClient) -> Result<String> =
    { client -> client.upsertHotspotProfile(plan) }
