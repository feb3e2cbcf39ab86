/*
 * Exposes listTable on MikrotikClient as an internal suspend call that returns its Result
 * unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.listTableResult(
    path: String,
    filters: Map<String, String>,
): Result<List<Map<String, String>>> = listTable(path, filters)
