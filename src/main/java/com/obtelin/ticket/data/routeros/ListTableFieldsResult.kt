/*
 * Passes path, filters and fields, in that order, to listTableFields and returns its Result as is.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.listTableFieldsResult(
    path: String,
    filters: Map<String, String>,
    fields: List<String>,
): Result<List<Map<String, String>>> = listTableFields(path, filters, fields)
