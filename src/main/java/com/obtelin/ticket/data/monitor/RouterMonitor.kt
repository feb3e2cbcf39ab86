/*
 * Polls every saved router on a timer, asks the repository which path reaches it, and publishes
 * the active router's path as "lan", "wan" or "offline". State changes become alerts: a capped,
 * newest-first list that is saved to preferences as JSON and also shown as a notification.
 * Per-router fail counts and last known states live in preferences, so they survive a restart of
 * the monitor. start launches the loop and stop cancels it, while checkOnce can also be called
 * directly for a single pass.
 */
package com.obtelin.ticket.data.monitor

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.NotifyPriority
import com.obtelin.ticket.platform.showNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Background connectivity monitor.
 * - Auto-selects active route (local-first) and detects LAN<->WAN switches.
 * - Optional reliability checks (prefs.monitorEnabled).
 * - Caches latest alerts so the Monitor screen can show real notifications.
 */
class RouterMonitor(
    private val repo: RouterRepository,
    private val prefs: AppPreferences,
) {
    /**
     * ignoreUnknownKeys lets the stored alert log decode even if it holds extra fields, and
     * encodeDefaults writes every field when saving.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val _alerts = MutableStateFlow<List<RouterAlert>>(emptyList())
    val alerts: StateFlow<List<RouterAlert>> = _alerts
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running
    private val _activePath = MutableStateFlow("offline") // lan | wan | offline
    val activePath: StateFlow<String> = _activePath

    private var job: Job? = null
    /**
     * Counts calls to checkOnce, so the internet test can run on every third pass.
     */
    private var cycle = 0

    init {
        // If the stored log is malformed or fails to decode, the monitor starts with an empty list
        // instead of throwing from the constructor.
        _alerts.value = runCatching { json.decodeFromString(ListSerializer(RouterAlert.serializer()), prefs.alertLogJson) }
            .getOrDefault(emptyList())
    }

    /** Starts the monitor loop; same as [start]. */
    fun startIfEnabled(scope: CoroutineScope) { start(scope) }

    fun start(scope: CoroutineScope) {
        // Prevents a second loop from being launched while one is already running.
        if (_running.value) return
        _running.value = true
        job = scope.launch {
            while (isActive) {
                // A failing check is swallowed so the loop keeps going, and the delay still runs.
                runCatching { checkOnce() }
                // The interval has a floor of 15 seconds: 5 gives 15000 ms, 60 gives 60000 ms.
                delay(prefs.monitorIntervalSec.coerceAtLeast(15) * 1000L)
            }
        }
    }

    suspend fun checkOnce() {
        val routers = repo.listRouters()
        val activeId = repo.getActiveRouter()?.id
        cycle++
        for (r in routers) {
            val (reach, pathChanged) = repo.autoSelectPath(r)
            val up = reach.online
            // A local route wins when both local and remote are reachable.
            val path = if (reach.local) "lan" else if (reach.remote) "wan" else "offline"
            if (r.id == activeId) _activePath.value = path

            // Notify on runtime route switches.
            if (pathChanged && prefs.monitorEnabled) {
                if (path == "lan") emitAlert(r.id, r.name, AlertKind.PATH_LAN, true)
                if (path == "wan") emitAlert(r.id, r.name, AlertKind.PATH_WAN, true)
            }

            // Optional reliability checks (controlled by prefs.monitorEnabled).
            if (prefs.monitorEnabled) {
                val prev = prefs.monitorLastState(r.id)
                if (up) {
                    prefs.setMonitorFailCount(r.id, 0)
                    // Only a stored false triggers ONLINE, so a router with no stored state (null)
                    // is recorded silently.
                    if (prev == false) emitAlert(r.id, r.name, AlertKind.ONLINE, true)
                    prefs.setMonitorLastState(r.id, true)
                } else {
                    val fails = prefs.monitorFailCount(r.id) + 1
                    prefs.setMonitorFailCount(r.id, fails)
                    // With a threshold of 3, failures 1 and 2 stay silent and the third emits
                    // OFFLINE. Once the state is stored as false, later failures do not alert
                    // again.
                    if (fails >= OFFLINE_THRESHOLD && prev != false) {
                        emitAlert(r.id, r.name, AlertKind.OFFLINE, false)
                        prefs.setMonitorLastState(r.id, false)
                    }
                }
                if (r.id == activeId && up && cycle % 3 == 0) {
                    val inet = runCatching { repo.testInternet() }.getOrDefault(false)
                    val prevInet = prefs.monitorLastInternet(r.id)
                    // The first test only records a baseline, and an alert fires only when the
                    // result flips.
                    if (prevInet != null && prevInet != inet) {
                        emitAlert(r.id, r.name, if (inet) AlertKind.INTERNET_UP else AlertKind.INTERNET_DOWN, inet)
                    }
                    prefs.setMonitorLastInternet(r.id, inet)
                }
            }
        }
        // If no listed router matches the active id, the path falls back to offline.
        if (routers.none { it.id == activeId }) _activePath.value = "offline"
    }

    // Records a localized alert, persists the alert log (ignoring failures) and shows a notification.
    private fun emitAlert(routerId: String, routerName: String, kind: AlertKind, online: Boolean) {
        val copy = NotifyCopy.from(prefs.language)
        val (title, body, high) = copy.forKind(kind, routerName)
        val a = RouterAlert(routerId, routerName, online, Clock.System.now().toEpochMilliseconds(), kind, body)
        // The new alert goes first and the list keeps the 80 most recent.
        _alerts.value = (listOf(a) + _alerts.value).take(80)
        runCatching { prefs.alertLogJson = json.encodeToString(ListSerializer(RouterAlert.serializer()), _alerts.value) }
        showNotification(notifyId(routerId, kind), title, body, if (high) NotifyPriority.ALERT else NotifyPriority.STATUS)
    }

    fun stop() {
        // Resetting running lets a later start launch a fresh loop.
        job?.cancel(); job = null; _running.value = false
    }

    fun clearAlerts() { _alerts.value = emptyList(); prefs.alertLogJson = "[]" }

    /** Fire one localized test notification. */
    fun emitTest() {
        val copy = NotifyCopy.from(prefs.language)
        showNotification(1, copy.testTitle, copy.testBody, NotifyPriority.STATUS)
    }

    /**
     * The same router and kind always map to the same id, and masking clears the sign bit so the
     * id is never negative.
     */
    private fun notifyId(routerId: String, kind: AlertKind): Int =
        (routerId.hashCode() xor kind.name.hashCode()) and 0x7FFFFFFF

    private companion object {
        // Consecutive failed checks required to flag a router offline.
        const val OFFLINE_THRESHOLD = 3
    }
}
