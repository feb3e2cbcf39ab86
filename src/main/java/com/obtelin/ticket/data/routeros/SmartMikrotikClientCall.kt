package com.obtelin.ticket.data.routeros

/** Request that runs a raw API call on the client it is run against. */
internal fun callRequest(
    path: String,
    params: Map<String, String>,
): suspend (MikrotikClient) -> Result<List<Map<String, String>>> =
    { it.call(path, params) }
