/*
 * Keeps internet plans in the local SQLite database and maps stored rows to InternetPlan values.
 * Saves and deletions switch to Dispatchers.Default and delegate to private work functions.
 * Editing also accepts "router:" ids, which resolve first against local plans and then against
 * user profiles read from the router client, so a router profile with no local row can still be
 * edited.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.PlanEntity
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlanRepository(
    private val db: ObteLinDatabase,
    private val client: MikrotikClient,
    private val syncBus: CloudSyncBus,
) {

    fun getPlan(id: String): InternetPlan? {
        // Returns null when no row has this id.
        return db.obteLinDatabaseQueries.selectPlanById(id).executeAsOneOrNull()?.toDomain()
    }

    /** Plans tal como estão no SQLite local. */
    fun listAllPlansForBackup(): List<InternetPlan> =
        db.obteLinDatabaseQueries.selectAllPlans().executeAsList().map { it.toDomain() }

    /**
     * syncToRouter defaults to true and is passed unchanged to savePlanWork.
     */
    suspend fun savePlan(plan: InternetPlan, syncToRouter: Boolean = true): Result<InternetPlan> =
        withContext(Dispatchers.Default) { savePlanWork(plan, syncToRouter) }

    fun deletePlan(id: String) {
        db.obteLinDatabaseQueries.deletePlan(id)
        // Removes only the local row, then notifies the sync bus so listeners see the change.
        syncBus.notifyChanged()
    }

    /**
     * Obtém plano para editar (suporta IDs "router:&lt;nome&gt;" de perfis do roteador sem plano local).
     */
    suspend fun getPlanForEdit(id: String): InternetPlan? {
        // Plain ids only read the local row and never contact the router.
        if (!id.startsWith("router:")) return getPlan(id)
        val targetName = id.removePrefix("router:")
        // A local plan matching by routerProfileName or name wins, so "router:1H" returns a local
        // plan whose routerProfileName is "1H".
        listPlans().firstOrNull { it.routerProfileName == targetName || it.name == targetName }?.let { return it }
        // If listing profiles fails, getOrNull yields null and control falls through to return
        // null.
        client.listUserProfiles().getOrNull()?.let { raw ->
            val p = raw.firstOrNull { it.name == targetName } ?: return null
            // The built plan keeps the "router:" id and uses price 0.0 and PAUSED. Currency comes
            // from the first local plan, or "CDF" if there is none. sharedUsers becomes 1 when it
            // is "0" or "abc".
            return InternetPlan(
                id = id,
                name = p.name,
                durationMinutes = parseDurationMinutes(p.sessionTimeout),
                dataLimitBytes = p.dataLimitBytes,
                rateLimit = p.rateLimit.ifBlank { null },
                price = 0.0,
                currency = listPlans().firstOrNull()?.currency ?: "CDF",
                timeType = PlanTimeType.PAUSED,
                routerProfileName = p.name,
                sharedUsers = p.sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            )
        }
        return null
    }

    suspend fun deletePlanFully(plan: InternetPlan): Result<Unit> =
        withContext(Dispatchers.Default) { deletePlanFullyWork(plan) }

    suspend fun deletePlanWithVouchers(plan: InternetPlan): Result<Unit> =
        withContext(Dispatchers.Default) { deletePlanWithVouchersWork(plan) }

    private fun PlanEntity.toDomain(): InternetPlan {
        // An unknown timeType throws here, whereas an unknown expiryMode falls back to REMOVE.
        val type = PlanTimeType.valueOf(timeType)
        val mode = runCatching {
            PlanExpiryMode.valueOf(this.expiryMode)
        }.getOrDefault(PlanExpiryMode.REMOVE)
        return InternetPlan(
            id = id,
            name = name,
            timeType = type,
            durationMinutes = durationMinutes,
            dataLimitBytes = dataLimitBytes,
            rateLimit = rateLimit,
            price = price,
            currency = currency,
            routerProfileName = routerProfileName,
            sharedUsers = sharedUsers.toInt(),
            sellingPrice = sellingPrice,
            lockUser = lockUser != 0L,
            addressPool = addressPool,
            parentQueue = parentQueue,
            validity = validity,
            gracePeriod = gracePeriod,
            expiryMode = mode,
            routerId = routerId,
        )
    }

    /** Preenche o roteador dos planos na base local. */
    fun backfillRouter(routerId: String) {
        // A blank id returns early, so plans are never backfilled with an empty router.
        if (routerId.isBlank()) return
        db.obteLinDatabaseQueries.backfillPlanRouter(routerId)
    }

    /** Lê a entrada do scheduler jpc-guard no roteador (null se não existir). */
    private suspend fun ensureGuardSchedulerRead(): Map<String, String>? =
        client.listTableFields(
            "/system/scheduler",
            mapOf("name" to "jpc-guard"),
            listOf("name", "comment", "disabled"),
        ).getOrThrow().firstOrNull()

}
