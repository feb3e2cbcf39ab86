/*
 * Extension forwarding the given name to setIdentity, returning that call's Result unchanged.
 */
package com.obtelin.ticket.data.routeros

suspend fun MikrotikClient.setIdentityAction(name: String): Result<Unit> =
    setIdentity(name)
