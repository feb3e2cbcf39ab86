/*
 * Binds a service id and flag into a suspend block that calls setServiceEnabled on whichever
 * client runs it.
 */
package com.obtelin.ticket.data.routeros

internal fun setServiceEnabledBlock(id: String, enabled: Boolean): suspend (MikrotikClient) -> Result<Unit> =
    { client -> client.setServiceEnabled(id, enabled) }
