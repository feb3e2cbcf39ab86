/*
 * Extension forwarding a path, one row id and a parameter map to setRow, returning its Result
 * unchanged.
 */
package com.obtelin.ticket.data.routeros

suspend fun MikrotikClient.setRowAction(
    path: String, id: String, params: Map<String, String>,
): Result<Unit> = setRow(path, id, params)
