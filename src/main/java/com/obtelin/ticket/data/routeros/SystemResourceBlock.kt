/*
 * Holds a reusable suspend block that asks the given client for its system resource readout.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.SystemResource

internal val systemResourceBlock: suspend (MikrotikClient) -> Result<SystemResource> =
    { client -> client.systemResource() }
