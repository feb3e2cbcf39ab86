/*
 * Waits for the router's remote path with limit 25000, longer than the primary wait.
 */
package com.obtelin.ticket.data.repository

internal suspend fun RouterRepository.ActivateRemoteAccessWaitFallback(session: LocalProvisioningSession): Boolean {
    return waitForRemotePath(25000L, session.routerId)
}
