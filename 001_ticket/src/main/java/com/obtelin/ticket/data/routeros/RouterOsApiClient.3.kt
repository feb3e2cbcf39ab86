/*
 * Implements MikrotikClient by passing each request to session with a block that calls the
 * matching helper on the session object s. Each call is wrapped in runCatching, so any thrown
 * exception comes back as Result.failure instead of escaping. Read calls return the block's value,
 * and write calls drop it.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.SystemResource

// Suspending operations that run hotspot user, file, system and active-user calls
// through a RouterOS session; failures are returned as a failed Result.
class RouterOsApiClient : MikrotikClient {


    private companion object

    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> =
        runCatching {
            session { s -> setUserDisabledLambda(id, disabled, s) }
            // The trailing Unit makes the runCatching value Unit whatever session returns, which
            // matches the declared Result<Unit>.
            Unit
        }

    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> =
        runCatching {
            // The list produced inside the block is returned through session and becomes the
            // Result value on success.
            session { s ->
                hotspotUsersLambda(s)
            }
        }

    override suspend fun deleteHotspotUser(username: String): Result<Unit> =
        runCatching { session { s -> deleteHotspotUserLambda(username, s) }; Unit }

    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> =
        runCatching { session { s -> deployHotspotFileLambda(relativePath, content, s) }; Unit }

    override suspend fun systemResource(): Result<SystemResource> =
        runCatching { session { s -> systemResourceLambda(s) } }

    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> =
        runCatching { session { s -> activeUsersLambda(s) } }

    override suspend fun removeActiveUser(id: String): Result<Unit> =
        runCatching { session { s -> removeActiveUserLambda(id, s) }; Unit }
}
