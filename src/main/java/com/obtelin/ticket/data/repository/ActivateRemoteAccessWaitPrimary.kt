/*
 * Waits for the router's remote path with limit 15000, shorter than the fallback wait.
 */
package com.obtelin.ticket.data.repository

internal suspend fun RouterRepository.ActivateRemoteAccessWaitPrimary(session: LocalProvisioningSession): Boolean {
    return waitForRemotePath(15000L, session.routerId)
}
