/*
 * Forwards the given id to removeActiveUser and returns its Result<Unit> unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.removeActiveUserResult(id: String): Result<Unit> =
    removeActiveUser(id)
