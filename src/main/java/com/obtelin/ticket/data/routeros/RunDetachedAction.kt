/*
 * Extension passing a path and parameter map straight to runDetached, returning that call's Result
 * unchanged.
 */
package com.obtelin.ticket.data.routeros

suspend fun MikrotikClient.runDetachedAction(
    path: String, params: Map<String, String>,
): Result<Unit> = runDetached(path, params)
