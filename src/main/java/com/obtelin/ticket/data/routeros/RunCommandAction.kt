/*
 * Extension passing a path and parameter map straight to runCommand, returning that call's Result
 * unchanged.
 */
package com.obtelin.ticket.data.routeros

suspend fun MikrotikClient.runCommandAction(
    path: String, params: Map<String, String>,
): Result<Unit> = runCommand(path, params)
