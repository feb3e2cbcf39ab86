/*
 * Mirrors one account's local business data (routers, their scoped settings, global settings,
 * plans and tickets) to a single cloud backup blob and restores it back. startAutoSync listens to
 * change events on the bus, debounces them and pushes the whole dataset as one JSON CloudBackup;
 * pull decodes the blob and restore writes it into the repositories. All of these share the
 * autoPushHold counter: pull-and-restore, account switching and sign-out raise it first and lower
 * it in finally, so auto-push stays off while they run. prefs.dataAccountId records which account
 * owns the local data; switching and sign-out clear it before wiping.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.CloudBackup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.debounce
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * 同步引擎:把业务数据 push/pull 到 Cloud API。
 *  - pushNow / pull / pullAndRestore
 *  - restore / ensureAccountData / localDataIsForeign
 *  - switchToAccount（多账号切换）/ parkCurrentAccount（登出）
 *  - holdAutoPush / releaseAutoPush（期间抑制自动推送）
 */
class CloudSyncService(
    internal val api: ObteLinApiClient,
    internal val routerRepo: RouterRepository,
    private val planRepo: PlanRepository,
    private val ticketRepo: TicketRepository,
    internal val prefs: AppPreferences,
    private val session: CloudSession,
    private val bus: CloudSyncBus,
) {
    /**
     * ignoreUnknownKeys lets a blob that has extra fields still decode, and encodeDefaults writes
     * fields that hold their default value into every pushed payload.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * With a SupervisorJob, a failure in one launched coroutine does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** >0 时抑制自动推送（pull/restore/切换账号期间）。 */
    @Volatile
    internal var autoPushHold = 0
    /**
     * Holds nest. pullAndRestore raises the count to 1, and the restore it calls raises it to 2
     * and later back to 1. Auto-push stays suppressed until the outer finally brings the count to
     * 0.
     */
    @Synchronized
    internal fun holdAutoPush() { autoPushHold++ }
    /**
     * coerceAtLeast(0) stops an unmatched release from pushing the count below zero.
     */
    @Synchronized
    internal fun releaseAutoPush() { autoPushHold = (autoPushHold - 1).coerceAtLeast(0) }
    /**
     * Each call launches another collector, so this should be called once.
     */
    fun startAutoSync() {
        scope.launch {
            bus.changes
                .debounce(AUTO_PUSH_DEBOUNCE_MS)
                .collect { trigger ->
                    if (autoPushHold > 0) return@collect
                    if (!api.isLoggedIn()) return@collect
                    // persist=true（用户动作）才上推云；persist=false 仅静默镜像，只刷新时间戳。
                    val persist = (trigger as? TicketSyncTrigger.Routers)?.persist ?: true
                    if (persist) {
                        // The timestamp below is written only when the push succeeds.
                        val pushed = pushNow().isSuccess
                        // usage-only 的推送不刷新「最近同步」时间戳。
                        if (pushed && trigger !is TicketSyncTrigger.UsageOnly) {
                            prefs.lastCloudSyncMs = Clock.System.now().toEpochMilliseconds()
                        }
                    } else {
                        prefs.lastCloudSyncMs = Clock.System.now().toEpochMilliseconds()
                    }
                }
        }
    }
    /**
     * Scoped settings are exported per router id, and restore looks them up by the same id.
     * savedAtMs is read once, before the plan and ticket lists are built.
     */
    fun buildBackup(): CloudBackup {
        val routers = routerRepo.listRouters()
        val now = Clock.System.now().toEpochMilliseconds()
        val scoped = routers.associate { it.id to prefs.exportScopedSettings(it.id) }
        return CloudBackup(
            createdAtEpochMs = now,
            routers = routers,
            routerSettings = scoped,
            globalSettings = prefs.exportGlobalSettings(),
            plans = planRepo.listAllPlansForBackup(),
            tickets = ticketRepo.listAllTicketsForBackup(),
        )
    }

    /** Push the whole local dataset (all routers) to the cloud. */
    suspend fun pushNow(): Result<Unit> = withContext(Dispatchers.Default) {
        // This check runs before runCatching, so when logged out no backup is built at all.
        if (!api.isLoggedIn()) return@withContext Result.failure(IllegalStateException("Non connecte au cloud"))
        runCatching {
            val backup = buildBackup()
            val payload = json.encodeToString(CloudBackup.serializer(), backup)
            // getOrThrow turns an API failure into an exception that runCatching captures, so
            // lastCloudBackupMs changes only after a successful push.
            api.pushBackup(payload, prefs.deviceId(), backup.version).getOrThrow()
            prefs.lastCloudBackupMs = Clock.System.now().toEpochMilliseconds()
        }
    }

    /** Pull the cloud backup blob (null if there is no payload). */
    suspend fun pull(): Result<CloudBackup?> = withContext(Dispatchers.Default) {
        runCatching {
            // A null payload means there is no cloud backup and gives success(null); a decode
            // error becomes a failure.
            val payload = api.pullBackup().getOrThrow().payload ?: return@runCatching null
            json.decodeFromString(CloudBackup.serializer(), payload)
        }
    }

    /**
     * Restore a cloud backup into the local DB. [replace] wipes business data first.
     * Returns the number of restored routers.
     */
    suspend fun restore(backup: CloudBackup, replace: Boolean = false): Result<Int> = withContext(Dispatchers.Default) {
        // The hold lives inside restore as well, so restore also suppresses auto-push for its
        // writes when called directly.
        holdAutoPush()
        try {
            runCatching {
                // With replace=false, routers are saved on top of the existing data.
                if (replace) routerRepo.wipeAllBusinessData()
                for (r in backup.routers) {
                    routerRepo.saveRouter(r, bootstrap = false)
                    // Settings are imported only for routers whose id has an entry in
                    // routerSettings.
                    backup.routerSettings[r.id]?.let { prefs.importScopedSettings(r.id, it) }
                }
                prefs.importGlobalSettings(backup.globalSettings)
                // A plan that fails to save does not abort the restore.
                for (p in backup.plans) runCatching { planRepo.savePlan(p, false) }
                ticketRepo.restoreTickets(backup.tickets)
                // The first restored router is made active only if no router is active yet, so an
                // existing choice is kept.
                backup.routers.firstOrNull()?.let { first -> if (routerRepo.getActiveRouter() == null) routerRepo.setActive(first.id) }
                // The result is the count from the backup. For example, 3 routers give success(3)
                // even if some plans failed to save.
                backup.routers.size
            }
        } finally {
            releaseAutoPush()
        }
    }

    /**
     * Vérifie que la BDD locale appartient au compte [userId].
     */
    suspend fun ensureAccountData(userId: String): Result<Int> = withContext(Dispatchers.Default) {
        EnsureAccountDataBlock(userId, this@CloudSyncService)()
    }

    /** True if the local DB carries data belonging to a DIFFERENT account than [userId]. */
    internal fun localDataIsForeign(userId: String): Boolean {
        // A recorded owner decides alone; router data is not looked at in that case.
        val owner = prefs.dataAccountId
        if (owner != null) return owner != userId
        // No owner recorded: treat as foreign ONLY when local data is non-empty.
        return routerRepo.listRouters().isNotEmpty()
    }

    /** Pull the cloud backup and restore it (replace local data). */
    suspend fun pullAndRestore(replace: Boolean = true): Result<Int> = withContext(Dispatchers.Default) {
        // Hold for the ENTIRE pull+restore AND the follow-up reconcile/push/prune.
        holdAutoPush()
        try {
            // The early return exits withContext, so finally still releases the hold. A failed
            // restore is returned as a failure and skips the reconcile steps.
            pull().onFailure { return@withContext Result.failure(it) }.onSuccess { backup ->
                if (backup != null) restore(backup, replace = replace).onFailure { return@withContext Result.failure(it) }
            }
            // Reconcile local routers with the cloud ones, then make sure every local
            // router is mirrored in the cloud. All best-effort.
            runCatching { routerRepo.reconcileFromCloud() }
            runCatching { routerRepo.pushLocalRoutersToCloud() }
            // Dedup LAST, after reconcile + push, so pruning sees the final router set.
            runCatching { routerRepo.pruneDuplicateCloudRouters() }
            // This reports the final local router count after reconcile, push and prune, not the
            // number restored.
            Result.success(routerRepo.listRouters().size)
        } finally {
            releaseAutoPush()
        }
    }

    /**
     * Switch to another saved cloud account: push the current account's data,
     * wipe local data, adopt the target's saved token and pull + restore its
     * data, with auto-push held throughout. If the saved token is rejected,
     * forgets it, signs out and reports failure.
     */
    suspend fun switchToAccount(account: SavedCloudAccount): Result<Int> = withContext(Dispatchers.Default) {
        holdAutoPush()
        try {
            // 1) Persist the current account's latest work before leaving it.
            if (api.isLoggedIn()) pushNow().onFailure { return@withContext Result.failure(it) }
            // 2) Purge local data and reset the per-account state.
            routerRepo.wipeAllBusinessData()
            prefs.lastCloudBackupMs = 0L
            prefs.activationDecided = false
            prefs.dataAccountId = null
            // 3) Resume the target account from its own saved token.
            api.adoptToken(account.token)
            // me() is the check that the adopted token is valid.
            val meRes = api.me()
            val err = meRes.exceptionOrNull()
            if (err != null) {
                // Token rejected — forget it and sign out.
                session.forgetAccount(account.userId)
                api.logout(); session.clear()
                return@withContext Result.failure(err)
            }
            val me = meRes.getOrThrow()
            // A reply without a user counts as a failed switch and signs out.
            val user = me.user ?: run {
                api.logout(); session.clear()
                return@withContext Result.failure(IllegalStateException("Session inconnue"))
            }
            session.setSession(user, me.subscription)
            prefs.lastSignInEmail = user.email
            // 4) Record ownership, then pull its data (replace local).
            prefs.dataAccountId = user.id
            // pullAndRestore already reconciles; this runs reconcile once more, and also passes
            // the pullAndRestore result through unchanged.
            pullAndRestore(replace = true).also { runCatching { routerRepo.reconcileFromCloud() } }
        } finally {
            releaseAutoPush()
        }
    }

    /**
     * Sign out the current account: push unsynced local work to the cloud first
     * (best-effort), then drop the session and wipe local data.
     */
    suspend fun parkCurrentAccount(): Result<Unit> = withContext(Dispatchers.Default) {
        holdAutoPush()
        try {
            runCatching {
                // The inner runCatching keeps a push failure from skipping logout and the wipe.
                if (api.isLoggedIn()) runCatching { pushNow() }
                api.logout(); session.clear(); routerRepo.wipeAllBusinessData()
                prefs.lastCloudBackupMs = 0L
                prefs.dataAccountId = null
            }
        } finally {
            releaseAutoPush()
        }
    }

    companion object {
        /** Coalesce burst edits before pushing. */
        const val AUTO_PUSH_DEBOUNCE_MS = 5_000L
    }
}
