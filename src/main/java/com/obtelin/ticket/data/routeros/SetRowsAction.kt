/*
 * Extension forwarding a path, several row ids and one parameter map to setRows, returning its
 * Result unchanged.
 */
package com.obtelin.ticket.data.routeros

suspend fun MikrotikClient.setRowsAction(
    path: String, ids: List<String>, params: Map<String, String>,
): Result<Int> = setRows(path, ids, params)
