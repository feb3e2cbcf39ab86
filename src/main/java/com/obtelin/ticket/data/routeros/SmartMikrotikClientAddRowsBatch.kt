package com.obtelin.ticket.data.routeros

/** Request that adds several rows under [path] on the client it is run against. */
internal fun addRowsBatchRequest(
    path: String,
    rows: List<Map<String, String>>,
): suspend (MikrotikClient) -> Result<List<BatchWriteResult>> =
    { it.addRowsBatch(path, rows) }
