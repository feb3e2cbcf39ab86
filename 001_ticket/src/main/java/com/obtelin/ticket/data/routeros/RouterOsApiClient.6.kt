/*
 * Implements MikrotikClient by handing each call to a matching helper, together with the caller's
 * arguments and the session handle s. Each public method only wraps that hand-off in runCatching,
 * so every operation opens its own session and no state is kept between calls.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile

// Each operation runs its work inside a router session; any failure is returned as Result.failure.
class RouterOsApiClient : MikrotikClient {

    private companion object

    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = runCatching {
        session { s -> setServiceEnabledSession(id, enabled, s) }
    }

    override suspend fun reboot(): Result<Unit> = runCatching {
        // Unlike the other helpers, rebootSession also receives this, whatever receiver is in
        // scope inside the session lambda.
        session { s -> rebootSession(this, s) }
    }

    override suspend fun backupConfig(name: String): Result<Unit> = runCatching {
        session { s -> backupConfigSession(name, s) }
    }

    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = runCatching {
        session { s -> listUserProfilesSession(s) }
    }

    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = runCatching {
        session { s -> saveUserProfileSession(profile, s) }
    }

    override suspend fun deleteUserProfile(id: String): Result<Unit> = runCatching {
        session { s -> deleteUserProfileSession(id, s) }
    }

    /**
     * The path and filters pass through unchanged.
     */
    override suspend fun listTable(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> = runCatching {
        session { s -> listTableSession(path, filters, s) }
    }

}
