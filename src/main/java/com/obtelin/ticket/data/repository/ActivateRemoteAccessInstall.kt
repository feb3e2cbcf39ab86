/*
 * Rechecks the provisioning site, then installs the downloaded enrollment through the session.
 */
package com.obtelin.ticket.data.repository

internal suspend fun RouterRepository.ActivateRemoteAccessInstall(download: String, session: LocalProvisioningSession) {
    requireProvisioningSite(session)
    installDownloadedEnrollment(download, session)
}
