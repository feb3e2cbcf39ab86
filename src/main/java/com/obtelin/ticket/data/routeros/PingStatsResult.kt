/*
 * Forwards address and count to pingStats and returns its Result<PingStats> unchanged.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.PingStats

internal suspend fun MikrotikClient.pingStatsResult(
    address: String,
    count: Int,
): Result<PingStats> = pingStats(address, count)
