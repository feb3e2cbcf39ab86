/*
 * Holds a shared block that returns the router services listed by the client it is given.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterService

internal val listServicesBlock: suspend (MikrotikClient) -> Result<List<RouterService>> =
    { it.listServices() }
