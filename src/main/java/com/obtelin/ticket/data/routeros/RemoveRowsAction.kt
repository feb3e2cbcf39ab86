/*
 * Extension that forwards a path and list of row ids to removeRows, returning that call's Result
 * unchanged.
 */
package com.obtelin.ticket.data.routeros

suspend fun MikrotikClient.removeRowsAction(
    path: String, ids: List<String>,
): Result<Int> = removeRows(path, ids)
