/*
 * Saves an internet plan, optionally syncing it to the router first. A premium check gates
 * syncing, and the router profile call supplies the profile name. Elapsed-time plans also get
 * router expiry installed. Only then is the plan stored locally and listeners notified, so any
 * router failure returns before the database changes.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import java.util.concurrent.CancellationException

internal suspend fun PlanRepository.savePlanWork(syncToRouter: Boolean, plan: InternetPlan): Result<InternetPlan> {
    if (syncToRouter && !cloudSession.isPremium) {
        return Result.failure(IllegalStateException("Abonnement requis pour creer un forfait."))
    }

    // Without syncing, an existing profile name is kept; otherwise a fixed prefix plus the id's
    // first eight characters is used, so id "a1b2c3d4e5" gives suffix "a1b2c3d4".
    val profile = if (syncToRouter) {
        client.upsertHotspotProfile(plan).getOrElse {
            return Result.failure(it)
        }
    } else {
        plan.routerProfileName ?: "obtelin-${plan.id.take(8)}"
    }

    if (syncToRouter && plan.timeType == PlanTimeType.ELAPSED) {
        client.enableRouterExpiry(
            profile,
            plan.effectiveValidity(),
            plan.price.toString(),
            plan.sellingPrice.toString(),
            plan.lockUser,
            plan.expiryMode == PlanExpiryMode.NOTICE,
            prefs.expiryRetentionDays,
        ).getOrElse { error ->
            if (error is CancellationException) throw error
            // The profile already exists on the router at this point, so the failure keeps the
            // cause and asks for a retry before tickets are generated.
            return Result.failure(
                IllegalStateException(
                    "Profil cr\u00e9\u00e9, mais la validit\u00e9 n'a pas pu \u00eatre install\u00e9e. R\u00e9essayez la synchronisation avant de g\u00e9n\u00e9rer les tickets. ${error.message.orEmpty()}",
                    error,
                ),
            )
        }
    }

    // A blank router id falls back to the active router, or to empty when none is set.
    val effectiveRouterId = plan.routerId.ifBlank { prefs.activeRouterId.orEmpty() }
    val savedPlan = plan.copy(routerProfileName = profile, routerId = effectiveRouterId)
    db.obteLinDatabaseQueries.insertPlan(
        savedPlan.id,
        savedPlan.name,
        savedPlan.durationMinutes,
        savedPlan.dataLimitBytes,
        savedPlan.rateLimit,
        savedPlan.price,
        savedPlan.currency,
        savedPlan.timeType.name,
        savedPlan.routerProfileName,
        savedPlan.sharedUsers.toLong(),
        savedPlan.sellingPrice,
        if (savedPlan.lockUser) 1L else 0L,
        savedPlan.addressPool,
        savedPlan.parentQueue,
        savedPlan.validity,
        savedPlan.gracePeriod,
        savedPlan.expiryMode.name,
        savedPlan.routerId,
    )
    syncBus.notifyChanged()
    return Result.success(savedPlan)
}
