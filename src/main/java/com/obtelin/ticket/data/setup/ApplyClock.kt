/*
 * Sets the router timezone and a fixed NTP server list, returning a summary.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

internal suspend fun RouterAutoSetup.applyClock(audit: RouterAutoSetup.Audit, options: RouterAutoSetup.Options, client: MikrotikClient): String? {
    val servers = "162.159.200.123,216.239.35.0,pool.ntp.org"
    // Disabled NTP forces the update, even with a blank timezone option.
    if (audit.ntpEnabled && (options.timezone.isBlank() || options.timezone == audit.timezone)) return null
    client.setClock(options.timezone, servers).getOrThrow()
    return "${options.timezone} · NTP $servers"
}
