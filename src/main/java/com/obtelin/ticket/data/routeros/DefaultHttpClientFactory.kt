/*
 * Builds the HTTP client for a router config by handing the config straight to the shared default
 * builder.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import io.ktor.client.HttpClient

/**
 * Usine Ktor par défaut : délègue à [RouterOsClient.Companion.defaultHttpClient].
 */
internal class DefaultHttpClientFactory : (RouterConfig) -> HttpClient {
    override fun invoke(cfg: RouterConfig): HttpClient = RouterOsClient.defaultHttpClient(cfg)
}
