package com.obtelin.ticket.data.routeros

/** Request that backs up the configuration under [name] on the client it is run against. */
internal fun backupConfigRequest(name: String): suspend (MikrotikClient) -> Result<Unit> =
    { it.backupConfig(name) }
