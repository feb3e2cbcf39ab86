/*
 * Reads a router's identity by connecting a new client and running its connection test. Any
 * failure other than cancellation gives null.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import java.util.concurrent.CancellationException

internal class RouterIdentityConfirmation(
    private val router: RouterConfig
) {
    suspend operator fun invoke(): RouterIdentity? =
        SmartMikrotikClient(RouterOsApiClient(), RouterOsClient()).let { client ->
            try {
                client.connect(router)
                client.testConnection().getOrNull()
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled caller is not turned into a null identity.
                throw e
            } catch (e: Exception) {
                null
            } finally {
                // Runs on success, failure and cancellation alike.
                client.disconnect()
            }
        }
}
