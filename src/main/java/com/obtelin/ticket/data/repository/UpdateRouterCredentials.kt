/*
 * Tests candidate router credentials on a separate client before anything is saved. Only on
 * success, and only if the same router is still active, are the new credentials written into the
 * active router's config. The client is disconnected on every exit path.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity

import java.util.concurrent.CancellationException

/** Teste sur un client isolé sans exposer les identifiants à l'état global si l'authentification échoue. */
internal suspend fun RouterRepository.updateRouterCredentialsIsolated(
    router: RouterConfig,
): Result<RouterIdentity> {
    val isolatedClient = SmartMikrotikClient(RouterOsApiClient(), RouterOsClient())
    // The copy is marked inactive before connecting.
    isolatedClient.connect(router.copy(isActive = false))
    // If testConnection throws, the client is disconnected before the error is rethrown, so it is
    // not left connected.
    val test = try {
        isolatedClient.testConnection()
    } catch (error: Throwable) {
        isolatedClient.disconnect()
        throw error
    }
    try {
        // A cancellation carried inside the Result is rethrown rather than returned, so coroutine
        // cancellation still propagates.
        if (test.exceptionOrNull() is CancellationException) throw test.exceptionOrNull()!!
        if (test.isSuccess) {
            val identity = test.getOrThrow()
            // Saving is refused if the active site changed during the test, because the
            // credentials would otherwise go to a different router.
            if (activeRouter?.id != router.id) error("Le site actif a changé")
            val active = activeRouter ?: error("Aucun routeur actif")
            // Only username and password come from router; every other field keeps the active
            // config's value.
            saveRouter(
                active.copy(username = router.username, password = router.password).withFingerprint(identity),
                true,
            )
        }
    } catch (error: Throwable) {
        isolatedClient.disconnect()
        throw error
    }
    isolatedClient.disconnect()
    // A failed test is returned as a failure rather than thrown, and nothing is saved.
    return test
}

/** The config carrying [identity]'s name, board, serial and system id; a blank live value keeps the stored one. */
private fun RouterConfig.withFingerprint(identity: RouterIdentity): RouterConfig = copy(
    identityName = identity.identity.ifBlank { identityName },
    boardName = identity.boardName?.ifBlank { null } ?: boardName,
    serialNumber = identity.serialNumber.ifBlank { serialNumber },
    systemId = identity.systemId.ifBlank { systemId },
)
