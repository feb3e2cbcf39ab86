package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient

/**
 * Sesión local abierta contra un router: su id y el cliente con el que se
 * habla con él.
 */
class LocalProvisioningSession internal constructor(
    /** Id del router. */
    val routerId: String,
    internal val client: MikrotikClient,
)
