/*
 * Holds one shared block that asks whichever client it receives to discover devices.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.NetDevice

internal val discoverDevicesBlock: suspend (MikrotikClient) -> Result<List<NetDevice>> =
    { it.discoverDevices() }
