/*
 * Captures the id in a suspend block that deletes that profile on whichever client runs it.
 */
package com.obtelin.ticket.data.routeros

internal fun deleteUserProfileBlock(id: String): suspend (MikrotikClient) -> Result<Unit> =
    { it.deleteUserProfile(id) }
