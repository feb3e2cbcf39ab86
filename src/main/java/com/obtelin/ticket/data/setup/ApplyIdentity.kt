/*
 * Sets the trimmed identity option on the router and returns it; blank or audit-matching values
 * skip the call and return null.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

internal suspend fun RouterAutoSetup.applyIdentity(options: RouterAutoSetup.Options, audit: RouterAutoSetup.Audit, client: MikrotikClient): String? {
    if (options.identity.isBlank() || options.identity.trim() == audit.identity) return null
    val value = options.identity.trim()
    client.setIdentity(value).getOrThrow()
    return value
}
