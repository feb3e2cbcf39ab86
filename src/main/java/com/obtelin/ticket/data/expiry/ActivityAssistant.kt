/*
 * Keeps a persisted activity log of voucher events and raises grouped notifications from it.
 * onReport saves a per-router snapshot mapping each code to its health name, compares it with the
 * previous snapshot through diff, and passes the sold, expired and removed lists to notifyGroup.
 * onGuardEvents, expiringSoon and dailyReportIfDue also end in a notification and a call to
 * record. record prepends the event to the in-memory StateFlow and rewrites the whole JSON log in
 * the preferences, so the flow and the stored copy always change together.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.NotifyPriority
import com.obtelin.ticket.platform.showNotification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.math.roundToLong

/**
 * Le centre d'activité : un JOURNAL persistant des événements (chaque vente, chaque retrait, chaque
 * expiration…) + des NOTIFICATIONS groupées, et un RÉCAPITULATIF quotidien.
 *
 * Les événements viennent de la comparaison de deux relevés du routeur : une vente = un code passé de
 * « NEW » à un état utilisé, une expiration = passage à un état expiré, une suppression = la ligne
 * disparaît (les événements du gardien arrivent par [onGuardEvents]).
 * Les notifications sont groupées (un message avec la liste des codes quand plusieurs changent).
 */
class ActivityAssistant(
    private val prefs: AppPreferences,
    private val routerRepo: RouterRepository,
    private val ticketRepo: TicketRepository,
) {
    /**
     * ignoreUnknownKeys lets a stored log or snapshot be read even when its JSON has fields that
     * ActivityEvent does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Serialises the snapshot: code name to health enum name, one map per router.
     */
    private val mapSer = MapSerializer(String.serializer(), String.serializer())
    private val eventsSer = ListSerializer(ActivityEvent.serializer())

    // Le journal est gardé en mémoire et persisté dans les préférences.
    private val _events = MutableStateFlow(
        runCatching { json.decodeFromString(eventsSer, prefs.activityLogJson) }.getOrElse { emptyList() },
    )
    /**
     * Exposed read-only; every change assigns a new list, so collectors receive each update.
     */
    val events: StateFlow<List<ActivityEvent>> = _events

    /** Non lus = événements plus récents que le dernier marquage « tout lu ». */
    fun unreadCount(): Int {
        val seen = prefs.activityLastSeenMs
        // The comparison is strict, so an event stamped in the same millisecond as markAllRead
        // counts as read.
        return _events.value.count { it.atEpochMs > seen }
    }

    fun lastSeenMs(): Long = prefs.activityLastSeenMs
    fun markAllRead() { prefs.activityLastSeenMs = Clock.System.now().toEpochMilliseconds() }
    /**
     * Empties both the memory copy and the stored log but leaves the read marker unchanged.
     */
    fun clear() { _events.value = emptyList(); prefs.activityLogJson = "[]" }

    private fun record(kind: ActivityKind, title: String, body: String, routerId: String) {
        val now = Clock.System.now().toEpochMilliseconds()
        // The id joins the timestamp, the kind and the current list size, for example
        // "5000-SOLD-3".
        val ev = ActivityEvent(now.toString() + "-" + kind.name + "-" + _events.value.size, kind, title, body, now, routerId)
        // Le plus récent en tête, 200 événements au plus.
        _events.value = (listOf(ev) + _events.value).take(200)
        // The whole list, at most 200 events, is re-encoded on every record.
        prefs.activityLogJson = json.encodeToString(eventsSer, _events.value)
    }

    /** Compare le relevé frais au précédent et notifie/journalise les changements (groupés). */
    fun onReport(report: VoucherHealthReport, guardNames: Set<String> = emptySet()) {
        val router = routerRepo.activeRouter ?: return
        // UNMANAGED codes are kept out of the snapshot, so a code that turns UNMANAGED is missing
        // from the next snapshot and diff reports it as removed.
        val now: Map<String, String> = report.checks
            .filter { it.health != VoucherHealth.UNMANAGED }
            .associate { it.name to it.health.name }
        val prevRaw = prefs.voucherSnapshot(router.id)
        // The new snapshot is saved before any early return. With notifications off the baseline
        // still stays current, and turning them back on does not replay old changes.
        prefs.setVoucherSnapshot(router.id, json.encodeToString(mapSer, now))
        // Première mesure (pas de référence) : on amorce sans inonder d'un faux bilan.
        if (prevRaw.isBlank() || !prefs.activityNotifications) return
        // An unreadable previous snapshot stops silently; the fresh one is already stored for the
        // next call.
        val prev = runCatching { json.decodeFromString(mapSer, prevRaw) }.getOrNull() ?: return
        val changes = diff(prev, now)
        if (changes.isEmpty) return

        val site = router.name.ifBlank { router.host }
        // Slots 1, 2 and 3 give each category its own notification id, so they do not replace one
        // another. Sales are not filtered by guardNames.
        if (prefs.notifySales) notifyGroup(router.id, 1, changes.used, "Jeton vendu · $site", "Jetons vendus · $site", "vient d'être utilisé (connexion)", ActivityKind.SOLD)
        // Les codes déjà traités par le gardien ne sont pas notifiés une seconde fois.
        if (prefs.notifyExpired) notifyGroup(router.id, 2, changes.expired.filter { it !in guardNames }, "Jeton expiré · $site", "Jetons expirés · $site", "a expiré et a été désactivé", ActivityKind.EXPIRED)
        if (prefs.notifyRemoved) notifyGroup(router.id, 3, changes.removed.filter { it !in guardNames }, "Jeton supprimé · $site", "Jetons supprimés · $site", "a été retiré du routeur", ActivityKind.REMOVED)
    }

    /** Les décisions du gardien : journal + notification groupée (un seul message). */
    fun onGuardEvents(entries: List<ExpiryJournal.Entry>, forRouter: RouterConfig? = null) {
        // Nothing is shown or logged when the list is empty or activity notifications are off.
        if (!prefs.activityNotifications || entries.isEmpty()) return
        // Sans routeur explicite : le routeur actif.
        val router = forRouter ?: routerRepo.activeRouter ?: return
        val site = router.name.ifBlank { router.host }
        if (prefs.notifyExpired) {
            // distinct keeps one mention per code when the guard reports the same code several
            // times.
            notifyGroup(router.id, 4, entries.filter { it.kind == "expired" }.map { it.name }.distinct(),
                "Jeton expiré · $site", "Jetons expirés · $site", "a expiré : la connexion a été coupée", ActivityKind.EXPIRED)
        }
        if (prefs.notifyRemoved) {
            notifyGroup(router.id, 5, entries.filter { it.kind == "removed" }.map { it.name }.distinct(),
                "Jeton effacé · $site", "Jetons effacés · $site", "a été effacé du routeur (expiré)", ActivityKind.REMOVED)
        }
        // A single "clock" entry is enough to raise the alert, whatever the other entries hold.
        if (entries.any { it.kind == "clock" }) {
            val t = "Horloge du routeur non réglée · $site"
            val b = "Le routeur ne connaît pas la date : les jetons ne peuvent pas expirer. Ouvrez « Mise en service auto » pour corriger."
            // This uses the same id formula as notifyGroup with slot 6, but at ALERT priority
            // rather than STATUS.
            showNotification((router.id.hashCode() and 0xFFFF) * 10 + 6 + 50000, t, b, NotifyPriority.ALERT)
            record(ActivityKind.INFO, t, b, router.id)
        }
    }

    // Codes (routeur/code) déjà signalés « expire bientôt », dédoublonnés en mémoire pour la session.
    private val soonNotified = LinkedHashSet<String>()

    /** Notifie (une fois par code) les jetons RUNNING qui expirent dans moins de 30 min. */
    fun expiringSoon(report: VoucherHealthReport) {
        if (!prefs.activityNotifications || !prefs.notifyExpiringSoon) return
        val router = routerRepo.activeRouter ?: return
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val soon = report.checks.filter { c ->
            val at = c.expiresAt ?: return@filter false
            if (c.health != VoucherHealth.RUNNING || c.disabled) return@filter false
            // expiresAt is a local date-time, read in the system time zone. inWholeMinutes
            // truncates, so 30 min 59 s gives 30 and is kept, while an already passed time gives a
            // negative value and is dropped.
            val mins = (at.toInstant(tz) - now).inWholeMinutes
            // add runs only after the window test passes and returns false for a key already
            // present. Each router/code is therefore announced once per instance of this class.
            mins in 0..30 && soonNotified.add(router.id + "/" + c.name)
        }.map { it.name }
        if (soon.isEmpty()) return
        val site = router.name.ifBlank { router.host }
        notifyGroup(router.id, 7, soon, "Expire bientôt · $site", "Expirent bientôt · $site", "expire dans moins de 30 minutes", ActivityKind.INFO)
    }

    private fun notifyGroup(routerId: String, slot: Int, names: List<String>, one: String, many: String, verb: String, kind: ActivityKind) {
        if (names.isEmpty()) return
        // The low 16 bits of the hash are 0..65535. Times 10 plus a slot below 10, plus 50000,
        // this gives each slot of a router its own id: low bits 3 and slot 2 give 50032.
        val id = (routerId.hashCode() and 0xFFFF) * 10 + slot + 50000
        val (title, body) = if (names.size == 1) one to ("Le code " + names.first() + " $verb.")
            else many to (names.size.toString() + " codes : " + names.take(6).joinToString(", ") + if (names.size > 6) "…" else "")
        showNotification(id, title, body, NotifyPriority.STATUS)
        record(kind, title, body, routerId)
    }

    /** Récapitulatif du jour (recette + ventes + tickets créés), une fois par jour après l'heure réglée. */
    fun dailyReportIfDue() {
        if (!prefs.activityNotifications || !prefs.dailyReportEnabled) return
        val router = routerRepo.activeRouter ?: return
        val tz = TimeZone.currentSystemDefault()
        val nowInstant = Clock.System.now()
        val now = nowInstant.toLocalDateTime(tz)
        // Before the configured hour the method returns without marking the day, so a later call
        // the same day can still send the report.
        if (now.hour < prefs.dailyReportHour) return
        val day = now.date.toString()
        if (prefs.lastDailyReport(router.id) == day) return
        // The day is marked before the data is fetched, so a failed fetch still counts as the
        // day's report.
        prefs.setLastDailyReport(router.id, day)

        // Le récapitulatif commence à minuit (heure locale) du jour.
        val start = now.date.atStartOfDayIn(tz).toEpochMilliseconds()
        // If the sales query throws, revenue and the sold count are reported as 0.
        val sales = runCatching { ticketRepo.salesReport(start, nowInstant.toEpochMilliseconds()) }.getOrElse { emptyList() }
        val recette = sales.sumOf { it.revenue }
        val count = sales.sumOf { it.ticketCount }
        val cur = prefs.currencyForRouter(router.id)
        // Jetons créés depuis minuit ; en cas d'échec, 0.
        val tickets = runCatching { ticketRepo.listTickets().count { it.createdAtEpochMs >= start } }.getOrElse { 0 }
        val site = router.name.ifBlank { router.host }
        val title = "Bilan du jour · $site"
        val body = "Recette : " + formatAmount(recette) + " " + cur + " · " + count + " jeton(s) vendu(s) · " + tickets + " jeton(s) créé(s) aujourd'hui."
        showNotification((router.id.hashCode() and 0xFFFF) * 10 + 9 + 50000, title, body, NotifyPriority.ALERT)
        record(ActivityKind.REPORT, title, body, router.id)
    }

    companion object {
        private val USED = setOf("RUNNING", "USED_WITHOUT_EXPIRY", "EXPIRED_STILL_ACTIVE")
        private val EXPIRED = setOf("EXPIRED_RETAINED", "NOTICE_RESIDUE")

        /** Diff pur (testable) : quels codes ont vécu quoi entre deux relevés. */
        fun diff(previous: Map<String, String>, now: Map<String, String>): VoucherEvents {
            // A sale needs a previous value of exactly "NEW"; a code that first appears already in
            // use is not counted.
            val used = now.filter { (name, health) -> health in USED && previous[name] == "NEW" }.keys.sorted()
            val expired = now.filter { (name, health) ->
                health in EXPIRED && previous[name]?.let { it !in EXPIRED } == true
            }.keys.sorted()
            // Removed means present before and absent now, whatever its last state; the three
            // lists are sorted by name.
            val removed = previous.keys.filter { it !in now }.sorted()
            return VoucherEvents(used, expired, removed)
        }

        fun formatAmount(v: Double): String {
            val totalCents = (v * 100).roundToLong()
            val whole = totalCents / 100
            // Digits are grouped in threes from the right: 1234567 reversed is "7654321", chunked
            // into "765 432 1", then reversed to "1 234 567".
            val s = whole.toString().reversed().chunked(3).joinToString(" ").reversed()
            val cents = totalCents % 100
            // The amount is rounded to the nearest cent, and a zero fraction is omitted: 1234567.5
            // gives "1 234 567,50", and 12.0 gives "12".
            return if (cents == 0L) s else s + "," + cents.toString().padStart(2, '0')
        }
    }
}
