/*
 * Holds a shared block that returns the network interfaces listed by the client it is given.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.NetInterface

internal val listInterfacesBlock: suspend (MikrotikClient) -> Result<List<NetInterface>> =
    { it.listInterfaces() }
