/*
 * Snapshots the app's plans and stored preferences as pretty-printed JSON, and restores such a
 * snapshot. exportJson collects the plan list, the preference values and the active router's name
 * into one AppBackup and encodes it with the shared Json settings. importJson decodes the same
 * form, writes each preference back, then saves every plan through the repository.
 */
package com.obtelin.ticket.data.backup

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.AppBackup
import kotlinx.serialization.json.Json

/** Serializes the billing/config state to JSON and restores it. */
class BackupService(
    private val planRepo: PlanRepository,
    private val prefs: AppPreferences,
    private val routerRepo: RouterRepository,
) {
    /**
     * Lenient syntax and ignored unknown keys let backups with loose JSON or extra fields decode
     * instead of failing.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun exportJson(): String {
        // routerName becomes an empty string when no router is active.
        val backup = AppBackup(
            plans = planRepo.listPlans(),
            currency = prefs.currency,
            businessName = prefs.businessName,
            operatorName = prefs.operatorName,
            portalTemplate = prefs.portalTemplate,
            language = prefs.language,
            darkTheme = prefs.darkThemeOverride,
            routerName = routerRepo.getActiveRouter()?.name.orEmpty(),
            hotspotDns = prefs.hotspotDns,
            voucherDesign = prefs.voucherDesign,
        )
        return json.encodeToString(AppBackup.serializer(), backup)
    }

    /**
     * Any decode or save error becomes a failed Result; preferences written before the error stay
     * changed. On success the count is the number of plans saved, so three plans give 3.
     */
    suspend fun importJson(text: String): Result<Int> = runCatching {
        val backup = json.decodeFromString(AppBackup.serializer(), text.trim())
        prefs.currency = backup.currency
        prefs.businessName = backup.businessName
        prefs.operatorName = backup.operatorName
        prefs.portalTemplate = backup.portalTemplate
        prefs.language = backup.language
        prefs.darkThemeOverride = backup.darkTheme
        prefs.hotspotDns = backup.hotspotDns
        prefs.voucherDesign = backup.voucherDesign
        var count = 0
        backup.plans.forEach { plan ->
            planRepo.savePlan(plan, false)
            count++
        }
        count
    }
}
