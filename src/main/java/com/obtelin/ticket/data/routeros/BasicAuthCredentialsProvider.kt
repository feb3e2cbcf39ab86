/*
 * Supplies Basic-auth credentials as a suspending function, building a new credentials object from
 * the config's username and password on every call.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials

/** Fournit les identifiants Basic pour chaque appel REST RouterOS. */
internal class BasicAuthCredentialsProvider(
    private val router: RouterConfig,
) : suspend () -> BasicAuthCredentials {
    override suspend fun invoke(): BasicAuthCredentials =
        BasicAuthCredentials(router.username, router.password)
}
