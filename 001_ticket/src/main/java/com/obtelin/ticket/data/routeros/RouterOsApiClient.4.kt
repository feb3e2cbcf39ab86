/*
 * Maps each MikrotikClient operation onto a matching helper function that works on a session. Each
 * override opens a session, hands the session object to that helper and returns the helper's
 * value. The client holds no fields, so calls need no set order.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.domain.model.PingStats

/**
 * Suspend overrides that each run a single call inside a session, wrapping the outcome
 * (or any thrown error) in a Result.
 */
class RouterOsApiClient : MikrotikClient {

    private companion object

    override suspend fun removeUser(id: String): Result<Unit> = runCatching {
        session { s -> removeUserOnSession(id, s) }
        // The session's value is dropped, and Unit is returned explicitly so that the result type
        // stays Result<Unit> whatever session yields.
        Unit
    }

    override suspend fun discoverDevices(): Result<List<NetDevice>> = runCatching {
        // The client passes itself as well as the session to the helper.
        session { s -> discoverDevicesOnSession(this, s) }
    }

    override suspend fun listInterfaces(): Result<List<NetInterface>> = runCatching {
        session { s -> listInterfacesOnSession(s) }
    }

    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = runCatching {
        session { s -> listHotspotServersOnSession(s) }
    }

    override suspend fun ping(address: String, count: Int): Result<Int> = runCatching {
        // The Int comes directly from pingOnSession, with the address and count passed through
        // unchanged.
        session { s -> pingOnSession(address, count, s) }
    }

    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = runCatching {
        session { s -> pingStatsOnSession(address, count, s) }
    }

    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = runCatching {
        // As with discovery, the client passes itself along with the timezone and server string.
        session { s -> setClockOnSession(this, timezone, ntpServers, s) }
    }

}
