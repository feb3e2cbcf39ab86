/*
 * Shell commands of the core: plans, ticket generation and listing, bulk voucher actions and the
 * trash, printing, sales and performance reports, consumption, the expiry engine, voucher health,
 * the expiry guard with its journal and activity, and the router monitor. PlanRepository talks to
 * the client directly, so the commands that reach the router through it connect to the active
 * router first.
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.expiry.ExpiryJournal
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.data.print.QrPayloadFactory
import com.obtelin.ticket.data.report.ConsumptionWindow
import com.obtelin.ticket.data.report.ReportPreset
import com.obtelin.ticket.data.report.ReportWindow
import com.obtelin.ticket.data.repository.BulkAction
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketListing
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.data.repository.GenerateTickets
import com.obtelin.ticket.data.repository.UsedWithoutExpiryPolicy
import com.obtelin.ticket.data.repository.VoucherBulkService
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.domain.model.ReportPeriod
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCharMode
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.ui.print.VoucherDesign
import com.obtelin.ticket.ui.print.VoucherPrintOptions
import com.obtelin.ticket.ui.print.VoucherSheet
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.core.Koin
import java.io.File
import java.util.UUID

/** The QRious script that the npm package `qrious` puts in the build's resources. */
private fun qriousJs(): String =
    VoucherSheet::class.java.getResource("/qrious/qrious.min.js")?.readText()
        ?: error("qrious.min.js missing from the build (npm package qrious)")

/**
 * Produces one summary line, then one line per check giving name, profile and health separated by
 * two spaces. voucher inventory, health scan and guard cycle all print through it.
 */
private fun health(r: VoucherHealthReport): List<String> =
    listOf(r.summary()) + r.checks.map { "${it.name}  ${it.profile}  ${it.health}" }

/**
 * Builds the two-space-separated line that ticket generate, list and live print for each ticket:
 * id, username, password, plan name and status.
 */
private fun ticketLine(t: Ticket) = "${t.id}  ${t.username}  ${t.password}  ${t.planName}  ${t.status}"

/**
 * Repositories and services are lazy delegates, resolved from Koin on first use and reused by
 * every command here. The printers, exporter and QR factory are instead fetched inline at each
 * use.
 */
fun coreCommands(koin: Koin): List<Command> {
    val routers by lazy { koin.get<RouterRepository>() }
    val plans by lazy { koin.get<PlanRepository>() }
    val tickets by lazy { koin.get<TicketRepository>() }
    val bulk by lazy { koin.get<VoucherBulkService>() }
    val guard by lazy { koin.get<ExpiryGuardService>() }
    val journal by lazy { koin.get<ExpiryJournal>() }
    val activity by lazy { koin.get<ActivityAssistant>() }
    val monitor by lazy { koin.get<RouterMonitor>() }
    val prefs by lazy { koin.get<AppPreferences>() }

    /** Runs [block] once the client points at the active router. */
    suspend fun <T> onRouter(block: suspend () -> T): T { routers.ensureConnected(); return block() }
    // Returns the active router's id, or throws IllegalStateException Aucun routeur actif when
    // none is set. report performance and guard journal depend on it.
    fun activeId() = routers.getActiveRouter()?.id ?: error("Aucun routeur actif")
    // period= defaults to MONTH, and any name outside ReportPeriod makes valueOf throw.
    fun period(a: Args) = ReportPeriod.valueOf(a.opt("period") ?: "MONTH")
    // Searches all stored tickets and takes the first whose id or username equals id=, so a ticket
    // can be named either way. No match throws Ticket not found.
    fun ticket(a: Args) = tickets.listTickets().firstOrNull { it.id == a.req("id") || it.username == a.req("id") }
        ?: error("Ticket not found")

    return listOf(
        // C1 plans
        Command("plan", "list", "the plans stored for the active router") { plans.listPlans() },
        Command("plan", "live", "the plans matched with the router's hotspot user profiles") { onRouter { plans.listPlansLive() } },
        Command("plan", "get", "id=  one plan (router:<profile> for a profile without a plan)") { a ->
            onRouter { plans.getPlanForEdit(a.req("id")) } ?: error("Forfait introuvable")
        },
        Command(
            "plan", "save",
            "name= price= [duration=60] [type=ELAPSED|PAUSED] [validity=] [sellingPrice=] [rateLimit=] [sharedUsers=1] " +
                "[mode=REMOVE|NOTICE] [lock=false] [profile=] [id=] [sync=true]  saves a plan, synced to the router (needs an active subscription)",
        ) { a ->
            val plan = InternetPlan(
                id = a.opt("id") ?: UUID.randomUUID().toString(), name = a.req("name").also { require(it.isNotBlank()) { "empty name" } },
                durationMinutes = a.int("duration", 60).toLong(), price = a.req("price").toDouble(),
                currency = prefs.currency, timeType = PlanTimeType.valueOf(a.opt("type") ?: "ELAPSED"),
                validity = a.opt("validity"), sellingPrice = a.opt("sellingPrice")?.toDouble() ?: 0.0,
                rateLimit = a.opt("rateLimit"), sharedUsers = a.int("sharedUsers", 1),
                expiryMode = PlanExpiryMode.valueOf(a.opt("mode") ?: "REMOVE"), lockUser = a.bool("lock", false),
                routerProfileName = a.opt("profile"),
            )
            // Without id= the plan above gets a random UUID, so each such call creates a new plan.
            // With sync left true the client is connected first; sync=false skips the router
            // connection.
            val sync = a.bool("sync", true)
            if (sync) routers.ensureConnected()
            plans.savePlan(plan, sync)
        },
        Command("plan", "delete", "id= [with=plan|router|vouchers]  deletes the local plan, or with its router profile, or with its vouchers too") { a ->
            val plan = plans.resolvePlan(a.req("id")) ?: error("Forfait introuvable")
            // with=plan, the default, deletes locally without connecting. router and vouchers
            // connect first and rethrow failures through getOrThrow; any other word throws.
            when (a.opt("with") ?: "plan") {
                "plan" -> plans.deletePlan(plan.id)
                "router" -> onRouter { plans.deletePlanFully(plan) }.getOrThrow()
                "vouchers" -> onRouter { plans.deletePlanWithVouchers(plan) }.getOrThrow()
                else -> error("with= plan, router or vouchers")
            }
        },
        // C2 generation
        Command(
            "ticket", "generate",
            "plan= count= [type=VOUCHER_CODE|USER_PASS_SAME|USER_PASS_DIFF] [length=6] [prefix=] [chars=NUMBERS|LOWER|UPPER|MIXED] " +
                "[comment=] [time=] [data=<bytes>] [server=all] [operator=] [dns=]  creates a batch on the active router (needs an active subscription)",
        ) { a ->
            val count = a.int("count", 0)
            // coroutineScope supplies the scope GenerateTickets is invoked with and waits for its
            // children before the Result is unwrapped. A failure throws; otherwise each ticket
            // becomes a ticketLine.
            coroutineScope {
                // Arguments are positional. count defaults to 0, length to 6, server to all, type
                // to VOUCHER_CODE and chars to NUMBERS; data= must parse as Long. The progress
                // callback does nothing.
                GenerateTickets(
                    count, a.int("length", 6), a.opt("prefix").orEmpty(), a.opt("time").orEmpty(), a.opt("data")?.toLong(),
                    tickets, a.req("plan"), routers.getActiveRouter()?.id.orEmpty(), a.opt("server") ?: "all",
                    TicketCredentialType.valueOf(a.opt("type") ?: "VOUCHER_CODE"), a.opt("comment").orEmpty(),
                    { _, _ -> }, TicketCharMode.valueOf(a.opt("chars") ?: "NUMBERS"), a.opt("operator").orEmpty(), a.opt("dns").orEmpty(),
                )(this)
            }.getOrThrow().map(::ticketLine)
        },
        // C3 tickets
        Command("ticket", "list", "[q=]  the tickets stored for the active router") { a -> tickets.listTickets(a.opt("q").orEmpty()).map(::ticketLine) },
        Command("ticket", "live", "[q=]  the router's vouchers merged with the stored tickets") { a ->
            TicketListing(tickets, a.opt("q").orEmpty())().getOrThrow().map(::ticketLine)
        },
        Command("ticket", "verify", "[q=] [server=all]  checks the stored tickets against the router") { a ->
            tickets.verifyBatch(tickets.listTickets(a.opt("q").orEmpty()), a.opt("server") ?: "all")
        },
        Command("ticket", "invalidate", "id=  removes a ticket from the router and marks it invalidated") { a -> tickets.invalidate(a.req("id")) },
        Command("ticket", "purge", "removes every disabled voucher from the router") { onRouter { tickets.deleteDisabledVouchers() } },
        Command("ticket", "expire", "removes the stored tickets whose expiry has passed") { tickets.expireDueTickets() },
        // C4 bulk actions and trash
        Command("voucher", "inventory", "the router's vouchers with their expiry health") { health(bulk.inventory().getOrThrow()) },
        Command("voucher", "bulk", "action=DISABLE|ENABLE|DELETE names=a,b [reason=]  acts on the named vouchers (deleted ones go to the trash)") { a ->
            val names = a.list("names").toSet()
            // names= is matched against a fresh inventory, so names the router does not hold are
            // dropped without notice. A failed inventory throws before any action is taken.
            val targets = bulk.inventory().getOrThrow().checks.filter { it.name in names }
            // action= must be DISABLE, ENABLE or DELETE, or BulkAction.valueOf throws. reason= is
            // optional.
            bulk.apply(BulkAction.valueOf(a.req("action")), targets, a.opt("reason").orEmpty())
        },
        Command("voucher", "trash", "the deleted vouchers that can be restored") {
            // Prints one line per archived voucher: username, profile, reason and comment.
            bulk.archive().map { "${it.username}  ${it.profile}  ${it.reason}  ${it.comment}" }
        },
        Command("voucher", "restore", "names=a,b  puts vouchers of the trash back on the router") { a ->
            val names = a.list("names").toSet()
            // Only trash entries whose username is listed are restored; names not in the trash
            // have no effect.
            bulk.restore(bulk.archive().filter { it.username in names })
        },
        // C5 printing
        Command("print", "sheet", "file= [q=]  writes the HTML voucher sheet (design and options from the settings)") { a ->
            val list = tickets.listTickets(a.opt("q").orEmpty())
            // The sheet takes its look from the preferences. Both of the following throw before
            // any file is written: a stored voucherDesign name that is not a VoucherDesign
            // constant, and a missing script resource in qriousJs.
            val html = VoucherSheet.render(
                list, prefs.businessName, prefs.currency, prefs.hotspotDns, qriousJs(), VoucherDesign.valueOf(prefs.voucherDesign),
                VoucherPrintOptions(prefs.voucherShowPrice, prefs.voucherCutGuides, prefs.voucherMonochrome, prefs.voucherFooter),
            )
            // The file is written only after rendering succeeds, and the reply counts the tickets
            // that were rendered.
            File(a.req("file")).writeText(html)
            "${list.size} ticket(s) written to ${a.req("file")}"
        },
        Command("print", "text", "[q=]  the plain-text sheet, also shared") { a ->
            val list = tickets.listTickets(a.opt("q").orEmpty())
            // The same filtered list is shared first, then turned into the text the command
            // returns. Each of the two lines asks Koin for the exporter.
            koin.get<PdfTicketExporter>().shareTickets(list)
            koin.get<PdfTicketExporter>().buildTicketText(list, prefs.businessName)
        },
        Command("print", "qr", "id=  the QR payload and the login URL of a ticket") { a ->
            val t = ticket(a)
            val qr = koin.get<QrPayloadFactory>()
            // Both values come from the factory: the ticket's payload, and a login URL built with
            // the hotspot DNS name from the settings.
            mapOf("payload" to qr.forTicket(t), "login" to qr.loginUrl(prefs.hotspotDns, t))
        },
        Command("print", "escpos", "id= file=  writes a ticket's ESC/POS bytes") { a ->
            val bytes = koin.get<EscPosPrinterService>().buildTicketBytes(ticket(a), prefs.businessName)
            // The file is overwritten with the raw bytes, and the reply states how many there are.
            File(a.req("file")).writeBytes(bytes)
            "${bytes.size} bytes written to ${a.req("file")}"
        },
        Command("print", "printers", "the paired receipt printers") { koin.get<EscPosPrinterService>().pairedPrinters() },
        // C6 sales
        Command("sales", "summary", "[period=DAY|WEEK|MONTH]  sales per plan") { a ->
            val (from, to) = tickets.periodRange(period(a)); tickets.salesReport(from, to)
        },
        Command("sales", "stats", "ticket counts and revenue of today, the week and the month") { tickets.stats() },
        Command("sales", "trend", "[days=7]  revenue per day") { a -> tickets.dailyRevenueTrend(a.int("days", 7)) },
        Command("sales", "recent", "[limit=6]  the last sales") { a -> tickets.recentSales(a.int("limit", 6)) },
        Command("sales", "byplan", "[period=]  revenue per plan") { a ->
            val (from, to) = tickets.periodRange(period(a)); tickets.revenueByPlan(from, to)
        },
        Command("sales", "byoperator", "[period=]  revenue per operator") { a ->
            val (from, to) = tickets.periodRange(period(a)); tickets.revenueByOperator(from, to)
        },
        Command("sales", "totals", "[period=]  revenue and number of sales") { a ->
            val (from, to) = tickets.periodRange(period(a)); tickets.periodTotals(from, to)
        },
        Command("sales", "perplan", "stored tickets per plan") { tickets.ticketsPerPlan() },
        Command("sales", "compare", "[period=]  this period against the previous one") { a -> tickets.salesComparison(period(a)) },
        Command("sales", "text", "[period=]  the text sales report with the comparison") { a ->
            val p = period(a)
            // The router name is empty when no router is active. The period's enum name is passed
            // alongside the period itself.
            tickets.salesReportText(p, routers.getActiveRouter()?.name.orEmpty(), p.name)
        },
        Command("sales", "csv", "file= [period=] [detail=false]  sales per plan, or one line per sale, as CSV") { a ->
            val (from, to) = tickets.periodRange(period(a))
            // detail=true picks the salesCsv overload that also takes the currency. The help text
            // describes that form as one line per sale and the other as sales per plan.
            val csv = if (a.bool("detail", false)) tickets.salesCsv(from, to, prefs.currency) else tickets.salesCsv(from, to)
            File(a.req("file")).writeText(csv)
            "${csv.lines().size - 1} line(s) written to ${a.req("file")}"
        },
        Command("ticket", "csv", "file= [q=]  the stored tickets as CSV") { a ->
            val csv = tickets.ticketsCsv(tickets.listTickets(a.opt("q").orEmpty()), prefs.currency)
            // The ticket CSV uses the same q= filter as ticket list and adds the currency from the
            // settings.
            File(a.req("file")).writeText(csv)
            "${csv.lines().size - 1} line(s) written to ${a.req("file")}"
        },
        // C7 performance
        Command("report", "performance", "[preset=LAST_7|LAST_30|MONTH] [from=yyyy-mm-dd to=yyyy-mm-dd] [plan=] [operator=]  sales of the active router") { a ->
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            // from= switches to an explicit window and then requires to=, both parsed as
            // yyyy-mm-dd. Otherwise preset= (LAST_7 by default) is laid out from today's date in
            // the system time zone.
            val window = a.opt("from")?.let { ReportWindow(LocalDate.parse(it), LocalDate.parse(a.req("to"))) }
                ?: ReportWindow.preset(ReportPreset.valueOf(a.opt("preset") ?: "LAST_7"), today)
            // plan= and operator= are optional filters that stay null when absent. With no active
            // router, activeId throws before the report is built.
            val r = tickets.performanceReport(activeId(), window, a.opt("plan"), a.opt("operator"))
            // Days whose amount is 0 or less are left out of the output; the other fields pass
            // through unchanged.
            mapOf(
                "revenue" to r.revenue, "created" to r.created, "plans" to r.plans, "operators" to r.operators,
                "days" to r.days.filter { it.amount > 0 }, "statuses" to r.statuses,
            )
        },
        // C8 consumption
        Command("report", "consumption", "[window=TODAY|WEEK|MONTH|ALL]  use and revenue per plan from the router's vouchers") { a ->
            onRouter { plans.consumptionReport(ConsumptionWindow.valueOf(a.opt("window") ?: "ALL")) }
        },
        Command("user", "kick", "names=a,b  disconnects hotspot users (session and cookie)") { a ->
            onRouter { plans.disconnectUsers(a.list("names").toSet()) }
        },
        // C9 expiry engine
        Command("expiry", "clock", "the router's clock") { onRouter { plans.getRouterClock() }.getOrThrow().display },
        Command("expiry", "setup", "[tz=]  sets the clock and installs the expiry engine") { a ->
            onRouter { plans.setupExpiryEngine(a.opt("tz") ?: plans.deviceTimezone()) }
        },
        Command("expiry", "ensure", "[tz=]  fixes the clock if needed and reinstalls the engine") { a ->
            onRouter { plans.ensureExpiryEngine(a.opt("tz") ?: plans.deviceTimezone()) }
        },
        Command("expiry", "diag", "the expiry engine's state on the router") { onRouter { plans.expiryDiagnostics() } },
        // C10 voucher health
        Command("health", "scan", "voucher health of the active router") { onRouter { health(plans.scanVoucherHealth().getOrThrow()) } },
        Command("health", "repair", "[policy=NOW_PLUS_VALIDITY|EXPIRE_NOW]  repairs the vouchers that need it") { a ->
            onRouter {
                // The scan and the repair run under one onRouter, so the client connects once. A
                // failed scan throws before anything is repaired, and the policy defaults to
                // NOW_PLUS_VALIDITY.
                plans.repairVoucherHealth(plans.scanVoucherHealth().getOrThrow(), UsedWithoutExpiryPolicy.valueOf(a.opt("policy") ?: "NOW_PLUS_VALIDITY"))
            }
        },
        // C11 expiry guard, journal, activity
        Command("guard", "cycle", "one guard pass on the active router") { guard.runCycle()?.let(::health) ?: "guard off or busy" },
        Command("guard", "sales", "records the sales of the active router") { guard.syncSales() },
        Command("guard", "fleet", "reads the guard log of the other routers") { guard.fleetCycle(force = true) },
        Command("guard", "journal", "[router=]  expirations and removals seen in a router's log") { a ->
            journal.entries(a.opt("router") ?: activeId()).map { "${it.kind}  ${it.name}  ${it.profile}" }
        },
        Command("activity", "list", "the activity events") { activity.events.value.map { "${it.kind}  ${it.title}  ${it.body}" } },
        Command("activity", "unread", "how many events are unread") { activity.unreadCount() },
        Command("activity", "read", "marks every event read") { activity.markAllRead() },
        Command("activity", "clear", "empties the activity log") { activity.clear() },
        // C12 monitor
        Command("monitor", "status", "whether the background monitor runs, and the active router's path") {
            // Both values are read from the monitor's state holders as they are now; no check is
            // run.
            mapOf("running" to monitor.running.value, "path" to monitor.activePath.value)
        },
        Command("monitor", "check", "one monitor pass over every router") { monitor.checkOnce(); monitor.activePath.value },
        Command("monitor", "alerts", "the monitor's alerts, newest first") {
            // Each alert becomes kind, router name and detail, kept in the order the alerts list
            // holds.
            monitor.alerts.value.map { "${it.kind}  ${it.routerName}  ${it.detail}" }
        },
        Command("monitor", "clear", "empties the alerts") { monitor.clearAlerts() },
        Command("monitor", "test", "sends a test notification") { monitor.emitTest() },
    )
}
