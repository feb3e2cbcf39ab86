/*
 * Activates remote access for a provisioning session after checking its site. Devices with
 * automatic failover just wait for a remote path. Others try the primary path, then switch to SSTP
 * and confirm again.
 */
package com.obtelin.ticket.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal class RemoteAccessActivation(
    private val repository: RouterRepository,
    private val session: LocalProvisioningSession,
    private val capabilities: VpnDeviceCapabilities
) {
    suspend operator fun invoke(): Boolean {
        // Runs before any branch, so every path starts from a checked provisioning site.
        repository.requireProvisioningSite(session)
        return when {
            capabilities.automaticFailover -> repository.waitForRemotePath(55_000L, session.routerId)
            primaryRemoteCheck() -> true
            else -> {
                // Primary path not confirmed: switch over to SSTP, then confirm again.
                withTimeoutOrNull(10_000L) { repository.ActivateRemoteAccessSstpFallback(session) } ?: throw RemoteActivationException(
                    "Bascule SSTP non confirmée ; testez la connexion avant de réparer."
                )
                // Without automatic failover, the worst case is about 56 seconds: 18 for the
                // primary check, 10 for the switch and 28 for this confirmation. A timeout here
                // returns false rather than throwing.
                withTimeoutOrNull(28_000L) { repository.ActivateRemoteAccessWaitFallback(session) } == true
            }
        }
    }

    private suspend fun primaryRemoteCheck(): Boolean =
        try {
            withTimeoutOrNull(18_000L) { repository.ActivateRemoteAccessWaitPrimary(session) } == true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller still stops, while any other error counts as
            // an unconfirmed primary path.
            throw e
        } catch (e: Exception) {
            false
        }
}
