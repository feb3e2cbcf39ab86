/*
 * Removes a plan's router hotspot profile and its "exp-" scheduler entries on the IO dispatcher,
 * then its local row, then signals the sync bus; a thrown failure stops the later steps and comes
 * back as a failed Result.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.InternetPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Remove the plan's profile + scheduler from the router, then its local row. */
internal suspend fun PlanRepository.deletePlanFullyWork(plan: InternetPlan): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // Without a router profile name, plan "Daily" maps to profile "Daily" and scheduler
        // "exp-Daily".
        val profileName = plan.routerProfileName ?: plan.name
        // Every user profile carrying this name is removed by its id.
        val profileIds = client.listTable("/ip/hotspot/user/profile", mapOf("name" to profileName))
            .getOrElse { emptyList() }.mapNotNull { it[".id"] }
        // One failed profile removal throws here, which skips the schedulers, the local row and
        // the notification.
        profileIds.forEach { client.removeRow("/ip/hotspot/user/profile", it).getOrThrow() }
        // Likewise the expiration script scheduler; failures here are ignored.
        val schedulerIds = client.listTable("/system/scheduler", mapOf("name" to "exp-$profileName"))
            .getOrElse { emptyList() }.mapNotNull { it[".id"] }
        schedulerIds.forEach { runCatching { client.removeRow("/system/scheduler", it) } }
        // Ids prefixed "router:" get no local delete.
        if (!plan.id.startsWith("router:")) db.obteLinDatabaseQueries.deletePlan(plan.id)
        syncBus.notifyChanged()
    }
}
