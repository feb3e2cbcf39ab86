/*
 * Deletes every router hotspot user on the plan's profile, ignoring individual removal failures,
 * then hands the plan to deletePlanFully, whose failure becomes this call's failure.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.InternetPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Remove its vouchers from the router, then its profile + local row. */
internal suspend fun PlanRepository.deletePlanWithVouchersWork(plan: InternetPlan): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val profileName = plan.routerProfileName ?: plan.name
        // A failed user lookup counts as no users, so the deletion still goes ahead.
        client.listTable("/ip/hotspot/user", mapOf("profile" to profileName))
            .getOrElse { emptyList() }.mapNotNull { it[".id"] }
            .forEach { runCatching { client.removeRow("/ip/hotspot/user", it) } }
        deletePlanFully(plan).getOrThrow()
    }
}
