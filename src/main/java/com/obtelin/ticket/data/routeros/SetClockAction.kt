/*
 * Extension forwarding the timezone and ntpServers strings to setClock, returning that call's
 * Result unchanged.
 */
package com.obtelin.ticket.data.routeros

suspend fun MikrotikClient.setClockAction(timezone: String, ntpServers: String): Result<Unit> =
    setClock(timezone, ntpServers)
