package com.obtelin.ticket.data.routeros

/** Request that adds one row under [path] on the client it is run against. */
internal fun addRowRequest(path: String, params: Map<String, String>): suspend (MikrotikClient) -> Result<Unit> =
    { it.addRow(path, params) }
