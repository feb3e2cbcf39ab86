/*
 * Holds a reusable suspend block that runs testConnection on the given client and returns its
 * identity result.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterIdentity

internal val testConnectionBlock: suspend (MikrotikClient) -> Result<RouterIdentity> =
    { client -> client.testConnection() }
