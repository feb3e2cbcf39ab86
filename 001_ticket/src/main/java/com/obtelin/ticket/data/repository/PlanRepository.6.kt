/*
 * Reconciles stored internet plans with the hotspot user profiles read from the router and returns
 * one merged list. listPlansLive reads the profiles and matches each one to a stored plan, first
 * by router profile name and then by plan name. Profiles with no match become new plans whose id
 * starts with "router:". Stored plans of the active router whose profile is gone are deleted, and
 * the sync bus is notified. A second read of on-login fields upgrades marked router-only plans to
 * elapsed validity, the result is cached in a volatile field, and stored plans with no profile
 * name are appended last.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the database, router client, preferences and sync bus used by the reconciliation;
 * lastLivePlans is written only by listPlansLive.
 */
class PlanRepository(
    private val db: ObteLinDatabase,
    private val client: MikrotikClient,
    private val prefs: AppPreferences,
    private val syncBus: CloudSyncBus,
) {
    /** Dernière liste des forfaits rapprochés du routeur calculée par [listPlansLive]. */
    @Volatile
    private var lastLivePlans: List<InternetPlan> = emptyList()

    /**
     * Forfaits rapprochés des profils hotspot réels du routeur : le profil routeur prime
     * sur le cache SQL. La durée est lue dans le `session-timeout` du profil ; le type passe
     * à ELAPSED quand le profil porte un marqueur on-login avec validité, sinon PAUSED.
     */
    suspend fun listPlansLive(): Result<List<InternetPlan>> = withContext(Dispatchers.Default) {
        // A failed profile read returns its failure at once, before any stored plan is read or
        // deleted.
        val profiles = client.listUserProfiles().getOrElse { return@withContext Result.failure(it) }
        val sql = listPlans()
        val liveNames = profiles.map { it.name }.toSet()
        // A match by router profile name wins over a match by plan name; when keys repeat, the
        // later plan in list order wins.
        val byProfile = sql.associateBy { it.routerProfileName }
        val byName = sql.associateBy { it.name }
        // Currency falls back to "CDF" only when there is no stored plan at all.
        val currency = sql.firstOrNull()?.currency ?: "CDF"
        // Ids of matched stored plans go here, so they are neither deleted as orphans nor appended
        // again as extras.
        val consumed = mutableSetOf<String>()
        val live = profiles
            .filter { it.name.isNotBlank() && it.name != "default" }
            .map { p ->
                val linked = byProfile[p.name] ?: byName[p.name]
                // Marqueur on-login (si présent) = source du prix auto.
                // Le reste vient du profil : session-timeout / limite de données / rate-limit / shared-users.
                val marker = ProfileEngine.fromProfileRow(
                    mapOf("name" to p.name, "on-login" to p.onLogin)
                )
                // The first positive value wins: price "0" with selling price "1500" gives 1500.0,
                // and blank or non-numeric values in both give null.
                val markerPrice = marker.price.toDoubleOrNull()?.takeIf { it > 0.0 }
                    ?: marker.sellingPrice.toDoubleOrNull()?.takeIf { it > 0.0 }
                // A matched stored plan keeps its own fields and price: stored 0.0 with marker
                // 2000.0 gives 2000.0, while stored 500.0 stays 500.0.
                if (linked != null) {
                    consumed.add(linked.id)
                    // Ligne routeur + prix déjà configuré en app → on garde l'app, point.
                    // AUCUNE écriture SQL ici.
                    // Si l'app n'a pas de prix, on tombe sur celui du marqueur routeur.
                    linked.copy(
                        price = linked.price.takeIf { it > 0.0 } ?: (markerPrice ?: 0.0),
                        routerProfileName = p.name,
                    )
                } else {
                    // Profile "1H" becomes id "router:1H"; the enrichment step below relies on
                    // this prefix to touch only router-only plans.
                    val id = "router:${p.name}"
                    InternetPlan(
                        id = id,
                        name = p.name,
                        durationMinutes = parseDurationMinutes(p.sessionTimeout),
                        dataLimitBytes = p.dataLimitBytes,
                        rateLimitUpDown = p.rateLimit.takeIf { it.isNotBlank() },
                        // Prix auto depuis le marqueur routeur s'il existe (sinon 0 = à renseigner).
                        price = markerPrice ?: 0.0,
                        // Devise du premier forfait existant (CDF par défaut).
                        currency = currency,
                        type = PlanTimeType.PAUSED,
                        routerProfileName = p.name,
                        deviceLimit = p.sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    )
                }
            }
            // Orphelins du routeur actif : si le nom de profil n’existe plus sur le routeur,
            // retirer du SQL.
            val activeRouterId = prefs.getActiveRouterId()
            // Deletion needs a non-empty profile list and an active router id, so an empty router
            // reply never wipes stored plans. Only plans of that router with a non-blank profile
            // name that is absent from the router qualify.
            val orphansForDelete = if (profiles.isNotEmpty() && !activeRouterId.isNullOrBlank()) {
                sql.filter { plan ->
                    plan.id !in consumed &&
                        plan.routerId == activeRouterId &&
                        plan.routerProfileName?.isNotBlank() == true &&
                        plan.routerProfileName !in liveNames
                }
            } else {
                emptyList()
            }
            for (row in orphansForDelete) {
                db.obteLinDatabaseQueries.deletePlan(row.id)
            }
            // Sends one notification per call, and only when at least one row was deleted.
            if (orphansForDelete.isNotEmpty()) {
                syncBus.notifyChanged()
            }
            val orphanDeleteIds = orphansForDelete.map { it.id }.toSet()
            // Enrichissement validité + MODE D'EXPIRATION depuis le marqueur on-login réel :
            // le mode n'est pas dans le session-timeout, il faut le lire dans le on-login.
            val markers = client.listTableFields(
                "/ip/hotspot/user/profile", fields = listOf("name", "on-login")
            ).getOrDefault(emptyList())
                .map { ProfileEngine.fromProfileRow(it) }
                .associateBy { it.name }
            // If reading the on-login fields fails, the marker map is empty and every plan passes
            // through unchanged.
            val liveEnriched = live.map { p ->
                val m = markers[p.routerProfileName]
                // Applies only to router-only plans whose marker exists and carries a validity.
                // Non-numeric marker prices keep the earlier value, and the notice flag chooses
                // NOTICE over REMOVE.
                if (p.id.startsWith("router:") && m != null && m.hasMarker && m.validity != null) {
                    p.copy(
                        // Prix auto depuis le marqueur routeur.
                        price = m.price.toDoubleOrNull() ?: p.price,
                        type = PlanTimeType.ELAPSED,
                        sellingPrice = m.sellingPrice.toDoubleOrNull() ?: p.sellingPrice,
                        // Le verrou suit le marqueur routeur.
                        lockUser = m.lockUser,
                        validity = m.validity,
                        expiryMode = if (m.notice) PlanExpiryMode.NOTICE else PlanExpiryMode.REMOVE,
                    )
                } else p
            }
            // Instantané mémoire des forfaits du routeur.
            lastLivePlans = liveEnriched
            // Plans SQL sans profil routeur, ajoutés en fin de liste.
            val sqlExtras = sql.filter { plan ->
                plan.id !in consumed &&
                    plan.id !in orphanDeleteIds &&
                    plan.routerProfileName.isNullOrBlank()
            }
            // Router-derived plans come first in router order, followed by stored plans with no
            // profile name.
            Result.success(liveEnriched + sqlExtras)
        }

}
