/*
 * Prepares a MikroTik router's expiry engine for internet plans: it reads the router clock, sets
 * the clock and NTP servers, and gathers the hotspot profiles the engine must cover.
 * setupExpiryEngine always sets the clock and then installs without force, while
 * ensureExpiryEngine checks diagnostics first, sets the clock only when it is missing or looks
 * wrong, and then installs with force. engineTargets merges targets built from plans with marked
 * profiles found on the router. The live plan list is preferred, and the local snapshot is used
 * when it fails. The public router calls run on Dispatchers.Default.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.MikrotikScripts
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone

class PlanRepository(
    internal val db: ObteLinDatabase,
    internal val client: MikrotikClient,
    internal val prefs: AppPreferences,
    internal val syncBus: CloudSyncBus,
    internal val cloudSession: CloudSession,
) {

    /**
     * Comma-separated NTP server list handed to setClock by both install paths.
     */
    private val defaultNtpServers = "pool.ntp.org,time.google.com,time.cloudflare.com"

    private val monthAbbrev = listOf(
        "jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec",
    )

    @Volatile
    private var lastLivePlans: List<InternetPlan> = emptyList()

    /** The device's system time zone id. */
    fun deviceTimezone(): String = TimeZone.currentSystemDefault().id

    /**
     * Read the MikroTik's clock ([/system/clock]): date, time and zone name
     * (falling back to time-zone when time-zone-name is absent).
     */
    suspend fun getRouterClock(): Result<RouterClock> = withContext(Dispatchers.Default) {
        client.listTable("/system/clock").map { rows ->
            val r = rows.firstOrNull() ?: emptyMap()
            // time-zone-name wins when present. Otherwise time-zone is used, and if both are
            // absent the zone is an empty string.
            RouterClock(
                date = r["date"].orEmpty(),
                time = r["time"].orEmpty(),
                timeZone = r["time-zone-name"] ?: r["time-zone"].orEmpty(),
            )
        }
    }

    /**
     * First-time setup: set the router clock/zone with the default NTP servers,
     * then install the expiry engine.
     */
    suspend fun setupExpiryEngine(timezone: String): ExpirySetupReport = withContext(Dispatchers.Default) {
        // A clock failure does not stop the install. Its success flag and message travel into the
        // report instead.
        val clockRes = client.setClock(timezone, defaultNtpServers)
        installEngine(
            force = false,
            clockOk = clockRes.isSuccess,
            timezone = timezone,
            clockError = clockRes.exceptionOrNull()?.message,
        )
    }

    /**
     * Re-runnable engine installer. Unlike [setupExpiryEngine] it re-reads the live
     * diagnostics to decide whether the clock actually needs fixing (so NTP isn't
     * touched on a healthy device), then force-reinstalls the engine.
     */
    suspend fun ensureExpiryEngine(timezone: String): ExpirySetupReport = withContext(Dispatchers.Default) {
        val before = expiryDiagnostics()
        // A null clock counts as not fine, so a clock that cannot be read also triggers setClock.
        val clockAlreadyFine = before.clock != null && !before.clockLooksWrong
        val clockOk = if (clockAlreadyFine) true
        else client.setClock(timezone, defaultNtpServers).isSuccess
        // Passes the diagnostics taken before any clock change, not a fresh reading.
        installEngine(force = true, clockOk = clockOk, timezone = timezone,
            diagnostics = before)
    }

    /** Profiles the expiry engine should cover: elapsed-time plans plus marked router profiles. */
    private suspend fun engineTargets(): List<EngineTarget> {
        // Live list from the router; fall back to the local DB snapshot if it fails.
        val plans = listPlansLive().getOrNull() ?: listPlans()
        val fromPlans = plans
            .filter { it.timeType == PlanTimeType.ELAPSED && !it.routerProfileName.isNullOrBlank() }
            .mapNotNull { p ->
                val validity = p.effectiveValidity()
                // Plans whose validity converts to zero or fewer seconds get no target.
                if (MikrotikScripts.validitySeconds(validity) <= 0L) return@mapNotNull null
                // The !! cannot throw here because the filter above dropped null and blank profile
                // names.
                EngineTarget(
                    profile = p.routerProfileName!!,
                    validity = validity,
                    priceStr = p.price.toString(),
                    sellingPriceStr = p.sellingPrice.toString(),
                    lockUser = p.lockUser,
                    notice = p.expiryMode == PlanExpiryMode.NOTICE,
                )
            }
        // Router profiles that carry the engine marker and a validity but aren't
        // among the plans above. Pick them up straight from the router so
        // they're still covered.
        val known = fromPlans.map { it.profile }.toSet()
        // If reading the profiles fails, this yields an empty list and only plan targets are
        // returned. The known set keeps a plan's target ahead of a router profile with the same
        // name.
        val fromRouter = client.listTableFields("/ip/hotspot/user/profile", fields = listOf("name", "on-login"))
            .getOrDefault(emptyList())
            .map { ProfileEngine.fromProfileRow(it) }
            .filter { it.hasMarker && it.name !in known && it.validity != null }
            .map { pe ->
                EngineTarget(pe.name, pe.validity!!, pe.price, pe.sellingPrice, pe.lockUser, pe.notice)
            }
        // Plan-derived targets come first, followed by the router-only ones.
        return fromPlans + fromRouter
    }

}
