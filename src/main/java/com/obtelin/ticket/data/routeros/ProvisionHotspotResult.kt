/*
 * Passes seven String settings by position to provisionHotspot; because they share one type,
 * swapped arguments would still compile.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.provisionHotspotResult(
    iface: String,
    gatewayIp: String,
    poolStart: String,
    poolEnd: String,
    dnsName: String,
    hotspotName: String,
    loginBy: String,
): Result<List<String>> =
    provisionHotspot(iface, gatewayIp, poolStart, poolEnd, dnsName, hotspotName, loginBy)
