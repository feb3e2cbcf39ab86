/*
 * Enables the SSTP fallback on the session's router.
 */
package com.obtelin.ticket.data.repository

internal suspend fun RouterRepository.ActivateRemoteAccessSstpFallback(session: LocalProvisioningSession) {
    enableSstpFallback(session)
}
