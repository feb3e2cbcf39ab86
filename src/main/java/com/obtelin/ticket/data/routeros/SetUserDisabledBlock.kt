/*
 * Binds a user id and flag into a suspend block that calls setUserDisabled on whichever client
 * runs it.
 */
package com.obtelin.ticket.data.routeros

internal fun setUserDisabledBlock(id: String, disabled: Boolean): suspend (MikrotikClient) -> Result<Unit> =
    { client -> client.setUserDisabled(id, disabled) }
