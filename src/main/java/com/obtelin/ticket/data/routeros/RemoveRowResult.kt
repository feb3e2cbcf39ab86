/*
 * Passes path and then id to removeRow; both are Strings, so their order matters.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.removeRowResult(path: String, id: String): Result<Unit> =
    removeRow(path, id)
