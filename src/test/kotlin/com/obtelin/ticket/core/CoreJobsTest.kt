/*
 * Drives whole command sessions through the Koin test container against a RouterStub seeded with
 * `coreSeed`, and sometimes a CloudStub, then checks both the printed transcript and the rows left
 * on the router. Each test builds its own container, registers routers with `addRouter`, and may
 * store local tickets with `storeTickets`. Later commands depend on earlier ones in the same
 * session string, because each line runs in order. The checks cover plans, generation quota,
 * ticket and voucher lifecycles, print output, sales and consumption reports, the expiry guard,
 * and the monitor.
 */
package com.obtelin.ticket.core

import com.obtelin.stubs.cloud.CloudStub
import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudUser
import com.obtelin.ticket.data.cloud.SubscriptionState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.paid
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test
import org.koin.core.Koin
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Tag text placed in the 1d profile's on-login script; C9 checks that the same tag is still
 * present after expiry setup.
 */
private const val MARKER = """:put (",rem,500,1d,800,,Disable,"); # jpc-v5"""

/** The stand-in's seed with a marked plan profile, a router clock, a guard log, five vouchers and no ping reply. */
val coreSeed: String = run {
    // The file is read relative to the working directory, so the tests must run from the project
    // root.
    val root = Json.parseToJsonElement(File("stubs/router/seed.json").readText()).jsonObject
    // Wraps each string map as a JSON object whose values are all JSON strings, so numbers and
    // booleans reach the router as text.
    fun rows(vararg r: Map<String, String>) = JsonArray(r.map { m -> JsonObject(m.mapValues { JsonPrimitive(it.value) }) })
    // Password always equals the name, and bytes-in and bytes-out share one value, so a user's
    // traffic is twice `bytes`.
    fun user(name: String, comment: String, uptime: String = "0s", bytes: String = "0", disabled: String = "false") =
        mapOf("name" to name, "password" to name, "profile" to "1d", "server" to "hotspot1", "comment" to comment,
            "disabled" to disabled, "uptime" to uptime, "bytes-in" to bytes, "bytes-out" to bytes)
    // The map `+` keeps the right-hand entry on a key clash, so these tables replace the seed's
    // tables of the same path and keep the others.
    val tables = root.getValue("tables").jsonObject + mapOf(
        "/ip/hotspot/user/profile" to rows(
            mapOf("name" to "default", "shared-users" to "1"),
            mapOf("name" to "1d", "shared-users" to "1", "session-timeout" to "1d", "on-login" to MARKER),
        ),
        "/ip/hotspot/user" to rows(
            user("new1", "vc-123-06.10.26-"), user("run1", "2026-06-11 10:00:00", "1h", "2048"),
            user("exp1", "2026-06-09 10:00:00", "2h", "4096"), user("used1", "", "30m", "1024"),
            user("off1", "vc-123-06.10.26-", disabled = "true"),
        ),
        "/system/clock" to rows(mapOf("date" to "2026-06-10", "time" to "12:00:00", "time-zone-name" to "Africa/Kinshasa")),
        "/log" to rows(mapOf("time" to "2026-06-09 10:00:01", "message" to "jpc-guard: expire old1")),
        "/ip/hotspot/active" to rows(mapOf("user" to "run1", "address" to "10.5.50.7")),
        "/ping" to rows(),
    )
    // Re-adds "tables" last, so it overrides the original "tables" entry of the root.
    JsonObject(root + ("tables" to JsonObject(tables))).toString()
}

/**
 * Port defaults to the RouterStub API port, while webPort always points at its REST port; C12
 * passes a closed API port to get an unreachable router.
 */
fun addRouter(stub: RouterStub, id: String = "r1", port: Int = stub.apiPort) =
    "router add id=$id name=Shop$id host=127.0.0.1 port=$port webPort=${stub.restPort} user=admin password=stubpass\n"

/**
 * Binds an ephemeral loopback port and closes it at once, leaving a port on which nothing in the
 * test listens.
 */
fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

/** Stores [n] tickets of router r1 as generation would. */
fun Koin.storeTickets(vararg names: String, expiresAt: Long? = null) = names.forEach {
    // Each ticket gets id "t-<name>", the name as both username and password, plan p1 "Day" at
    // 500, router r1 and operator "ana", so tests can address it as t-<name>.
    get<TicketRepository>().persist(
        Ticket("t-$it", "p1", "Day", it, it, TicketCredentialType.VOUCHER_CODE, createdAtEpochMs = 1L,
            expiresAtEpochMs = expiresAt, price = 500.0, routerId = "r1", operatorId = "ana"),
    )
}

class CoreJobsTest {
    @Test
    fun `C1 plans are saved locally, matched live with the router's profiles, and syncing needs a subscription`() {
        // `use` stops the RouterStub even when an assertion fails.
        RouterStub(coreSeed).start().use { stub ->
            val koin = testKoin().paid()
            // p1 is saved with sync=false, so only router:1d exists on the router; deleting it
            // with=router removes the profile there, and deleting p1 empties the local list.
            val out = koin.session(
                addRouter(stub) + "plan save id=p1 name=Day price=500 sync=false\nplan list\nplan live\n" +
                    "plan get id=router:1d\nplan delete id=router:1d with=router\nplan delete id=p1\nplan list\n",
            )
            // p1 was saved without a validity, and the printed plan shows 60 minutes.
            assertContains(out, "InternetPlan(id=p1, name=Day, durationMinutes=60")
            // The router's 1d profile is read as 1440 minutes, that is 24 × 60.
            assertContains(out, "InternetPlan(id=router:1d, name=1d, durationMinutes=1440")
            assertContains(out, "price=500.0, currency=CDF, timeType=ELAPSED, routerProfileName=1d")
            // An empty SubscriptionState drops the paid state, so the next save that would sync is
            // refused.
            koin.get<CloudSession>().updateSubscription(SubscriptionState())
            assertContains(koin.session("plan save name=Week price=2000\n"), "error: Abonnement requis pour utiliser ce routeur.")
            // Only "default" remains, which shows the delete with=router reached the router.
            assertEquals(listOf("default"), stub.rows("/ip/hotspot/user/profile").map { it["name"] })
            // The last `plan list` prints "(none)" because both plans were deleted.
            assertTrue(out.trimEnd().endsWith("(none)\n>"))
        }
    }

    @Test
    fun `C2 generation answers the subscription error, and with a paid session reserves quota (released when short) and creates the batch, and plans sync`() {
        RouterStub(coreSeed).start().use { stub ->
            val koin = testKoin()
            // Without `paid()`, generation is refused even though the plan itself can be saved
            // locally.
            val refused = koin.session("plan save id=p1 name=Day price=500 profile=1d sync=false\nticket generate plan=p1 count=2\n")
            assertContains(refused, "error: Abonnement requis pour generer des tickets.")

            CloudStub(File("stubs/cloud/seed.json").readText()).start().use { cloud ->
                koin.get<AppPreferences>().apply { vpsApiBaseUrl = cloud.vpsUrl; vpsApiToken = "vps-ana" }
                koin.get<CloudSession>().setSession(CloudUser("u1", "ana@example.org"), SubscriptionState(active = true))
                // count=7 exceeds the remaining quota, and only the second request with count=2
                // should create users.
                val out = koin.session(addRouter(stub) + "ticket generate plan=p1 count=7\nticket generate plan=p1 count=2 length=4 comment=promo\nticket list\n")
                assertContains(out, "error: Il vous reste 5 ticket(s) ce mois-ci")
                // Two used tickets means the reservation for the refused count=7 was released and
                // only the batch of 2 was counted.
                assertEquals(2, cloud.store.ticketsUsed("u1"))
                // Generated comments follow "vc-<three digits>-<dd.dd.dd>-<comment>", so the promo
                // batch is picked out from the seed users.
                val made = stub.rows("/ip/hotspot/user").filter { it["comment"].orEmpty().matches(Regex("vc-\\d{3}-\\d\\d\\.\\d\\d\\.\\d\\d-promo")) }
                assertEquals(2, made.size)
                // Each new ticket is listed with its name as both username and password and with
                // status ACTIVE.
                made.forEach { assertContains(out, "${it["name"]}  ${it["name"]}  Day  ACTIVE") }
                koin.session("plan save id=p2 name=Week price=2000 validity=7d\n")
                // With the session now paid and sync left at its default, p2 creates a router
                // profile beside "default" and "1d".
                val synced = stub.rows("/ip/hotspot/user/profile").single { it["name"] !in setOf("default", "1d") }
                // The on-login script carries the price as 2000.0 and the validity 7d.
                assertContains(synced["on-login"].orEmpty(), ",rem,2000.0,7d,")
            }
        }
    }

    @Test
    fun `C3 tickets are listed stored and live, verified, invalidated, purged and expired`() {
        RouterStub(coreSeed).start().use { stub ->
            val koin = testKoin().paid()
            koin.session(addRouter(stub))
            // new1 and run1 have no expiry, while used1 expires at 5 ms after the epoch, which is
            // already past, so `ticket expire` marks only used1.
            koin.storeTickets("new1", "run1")
            koin.storeTickets("used1", expiresAt = 5L)
            val out = koin.session(
                "ticket list q=run\nticket live\nticket verify server=hotspot1\nticket invalidate id=t-new1\nticket purge\nticket expire\nticket list\n",
            )
            // The `q=run` filter keeps only run1 in the first listing.
            assertContains(out, "> t-run1  run1  run1  Day  ACTIVE\n>")
            assertContains(out, "t-new1  new1  new1  Day  ACTIVE\n")
            // `ticket live` reads router users; the disabled off1 appears as INVALIDATED under its
            // router id.
            assertContains(out, "*5  off1  off1  1d  INVALIDATED")
            // All three stored tickets exist on hotspot1 with matching data, so none are missing
            // or mismatched.
            assertContains(out, "BatchCheck(total=3, ok=3, missing=[], mismatched=[], loginIssue=null)")
            assertContains(out, "> 1\n> 1\n")
            assertContains(out, "t-used1  used1  used1  Day  EXPIRED")
            assertContains(out, "t-new1  new1  new1  Day  INVALIDATED")
            // After the purge only run1 and exp1 remain on the router; new1, used1 and off1 are
            // gone.
            assertEquals(listOf("run1", "exp1"), stub.rows("/ip/hotspot/user").map { it["name"] })
        }
    }

    @Test
    fun `C4 vouchers are disabled, deleted into the trash and restored`() {
        RouterStub(coreSeed).start().use { stub ->
            val out = testKoin().paid().session(
                addRouter(stub) + "voucher inventory\nvoucher bulk action=DISABLE names=new1\n" +
                    "voucher bulk action=DELETE names=used1,run1 reason=test\nvoucher trash\nvoucher restore names=used1\nvoucher trash\n",
            )
            // exp1's comment date 2026-06-09 is before the router clock of 2026-06-10, yet the
            // user is still enabled.
            assertContains(out, "exp1  1d  EXPIRED_STILL_ACTIVE")
            assertContains(out, "BulkOutcome(action=DISABLE, requested=1, done=1")
            // Both deleted vouchers are archived to the trash and each has a revenue entry
            // recorded.
            assertContains(out, "BulkOutcome(action=DELETE, requested=2, done=2, archived=2, revenueRecorded=2, disconnected=2)")
            // The trash line shows name, profile, reason and then the voucher's comment; used1's
            // comment is empty.
            assertContains(out, "used1  1d  test  \n")
            // DISABLE keeps the user on the router and sets disabled to "true".
            assertEquals("true", stub.rows("/ip/hotspot/user").single { it["name"] == "new1" }["disabled"])
            val names = stub.rows("/ip/hotspot/user").map { it["name"] }
            assertTrue("used1" in names && "run1" !in names)
            // After used1 is restored, only run1 is left in the trash, shown with its dated
            // comment.
            assertTrue(out.trimEnd().endsWith("run1  1d  test  2026-06-11 10:00:00\n>"))
        }
    }

    @Test
    fun `C5 the HTML sheet carries QRious and the login URLs, with the text sheet, QR payload, ESC-POS bytes and printers`() {
        val koin = testKoin()
        koin.storeTickets("abc123")
        val html = File.createTempFile("sheet", ".html")
        val esc = File.createTempFile("ticket", ".bin")
        val out = koin.session(
            "settings set voucherDesign=THERMAL voucherFooter=Merci\nprint sheet file=${html.path}\nprint text\n" +
                "print qr id=abc123\nprint escpos id=t-abc123 file=${esc.path}\nprint printers\n",
        )
        val page = html.readText()
        assertContains(page, "new QRious(")
        assertContains(page, "QRious") // the library itself, inlined
        // The page is long because the QR library is inlined rather than linked.
        assertTrue(page.length > 15_000)
        // In HTML the `&` in the login URL is written as `&amp;`; the text and QR outputs keep a
        // plain `&`.
        assertContains(page, "http://wifi.zone/login?username=abc123&amp;password=abc123")
        assertContains(page, "Merci")
        assertContains(out, "Identifiant : abc123")
        // The QR payload packs user, password and plan, followed by the hotspot login URL.
        assertContains(out, "payload=OBTELIN|user=abc123|pass=abc123|plan=Day\nlogin=http://wifi.zone/login?username=abc123&password=abc123")
        // ESC/POS output starts with the ESC byte 0x1B.
        assertEquals(0x1B.toByte(), esc.readBytes().first())
        // No printers are found, so the session ends with "(none)".
        assertTrue(out.trimEnd().endsWith("(none)\n>"))
    }

    @Test
    fun `C6 sales reports, comparison, text and CSV come from the sale ledger`() {
        val koin = testKoin().paid()
        val q = koin.get<ObteLinDatabase>().obteLinDatabaseQueries
        // Sale times are relative to now, so the day, week and month windows hold whatever the
        // clock says at run time.
        val now = System.currentTimeMillis()
        koin.session("router add id=r1 name=Shop host=127.0.0.1 user=admin password=x\n")
        koin.storeTickets("abc", "def")
        q.insertSale("s1", "t-abc", "Day", 500.0, now - 1000, "ana", "r1")
        q.insertSale("s2", "t-def", "Week", 2000.0, now - 2000, null, "r1")
        // s3 is dated 40 days back, which is outside the month and week windows.
        q.insertSale("s3", "x", "Day", 500.0, now - 40L * 86_400_000, "ana", "r1")
        val csv = File.createTempFile("sales", ".csv")
        val out = koin.session(
            "sales summary\nsales stats\nsales trend days=2\nsales recent\nsales byoperator\nsales totals period=DAY\n" +
                "sales perplan\nsales compare period=WEEK\nsales text period=DAY\nsales csv file=${csv.path} detail=true\n",
        )
        // Per-plan rows are ordered with the higher revenue first: Week at 2000 before Day.
        assertContains(out, "SalesReportRow(planName=Week, ticketCount=1, revenue=2000.0, operatorId=null)\nSalesReportRow(planName=Day")
        assertContains(out, "totalTickets=2, activeTickets=2")
        // Month revenue is 500 + 2000 = 2500; s3 is not counted.
        assertContains(out, "revenueMonth=2500.0")
        assertContains(out, "RecentSale(id=s1, username=abc, planName=Day, amount=500.0")
        // The sale with a null operator is labelled "—" and is listed before the operator's 500.
        assertContains(out, "TrendPoint(label=—, value=2000.0)\nTrendPoint(label=ana, value=500.0)")
        // Day totals: 2500 in revenue across 2 sales.
        assertContains(out, "> 2500.0 2\n")
        assertContains(out, "TrendPoint(label=Day, value=2.0)")
        assertContains(out, "Routeur : Shop\n")
        // The text report prints the amount as a whole number in CDF.
        assertContains(out, "TOTAL                            2      2500 CDF")
        assertContains(csv.readText(), "abc,Day,ana,500,CDF")
        // The CSV ends with the TOTAL line, which carries only the amount and currency.
        assertTrue(csv.readText().endsWith("TOTAL,,,,2500,CDF\n"))
    }

    @Test
    fun `C7 the performance report groups the window's sales by plan and operator`() {
        val koin = testKoin().paid()
        val q = koin.get<ObteLinDatabase>().obteLinDatabaseQueries
        koin.session("router add id=r1 name=Shop host=127.0.0.1 user=admin password=x\n")
        koin.storeTickets("abc")
        val now = System.currentTimeMillis()
        q.insertSale("s1", "t-abc", "Day", 500.0, now, "ana", "r1")
        // An empty operator string is booked as unassigned.
        q.insertSale("s2", "t-def", "Day", 700.0, now, "", "r1")
        val out = koin.session("report performance\nreport performance plan=Week\n")
        // Both Day sales merge into one plan row: 2 tickets, 500 + 700 = 1200; created=0 means no
        // ticket was counted as created in the window.
        assertContains(out, "revenue=1200.0\ncreated=0\nplans=PerformanceRow(label=Day, tickets=2, amount=1200.0)")
        // "Non attribué" with 700 is listed before the operator row with 500.
        assertContains(out, "operators=PerformanceRow(label=Non attribué, tickets=1, amount=700.0)\nPerformanceRow(label=ana, tickets=1, amount=500.0)")
        // Filtering on plan=Week leaves no sales, so revenue is 0 and the plan list is empty.
        assertContains(out, "revenue=0.0\ncreated=0\nplans=(none)")
    }

    @Test
    fun `C8 consumption per plan from the router's vouchers, and users are kicked`() {
        RouterStub(coreSeed).start().use { stub ->
            val out = testKoin().paid().session(addRouter(stub) + "report consumption\nreport consumption window=TODAY\nuser kick names=run1\n")
            // Sold vouchers are run1, exp1 and used1: bytes (2048 + 4096 + 1024) × 2 = 14336,
            // uptime 3600 + 7200 + 1800 = 12600 s, and revenue 3 × 500 = 1500. The stock count is
            // 1 although new1 and off1 both have no uptime, so the disabled off1 is not counted as
            // stock.
            assertContains(out, "plans=[PlanConsumption(profile=1d, price=500.0, sold=3, revenue=1500.0, bytes=14336, uptimeSeconds=12600, unusedStock=1)]")
            assertContains(out, "soldTotal=3, revenueTotal=1500.0")
            // The used voucher with an empty comment has no date, so the TODAY window counts it as
            // undated.
            assertContains(out, "undatedUsed=1")
            // Kicking run1 removes its only active session.
            assertTrue(stub.rows("/ip/hotspot/active").isEmpty())
        }
    }

    @Test
    fun `C9 the expiry engine reads the clock, installs on the marked profile and the guard, and reports`() {
        RouterStub(coreSeed).start().use { stub ->
            val out = testKoin().paid().session(addRouter(stub) + "expiry clock\nexpiry diag\nexpiry setup tz=Africa/Kinshasa\nexpiry ensure\n")
            // `expiry clock` prints the router date, time and zone from /system/clock.
            assertContains(out, "> 2026-06-10 12:00:00  (Africa/Kinshasa)")
            // 1d carries the marker but is not counted as current.
            assertContains(out, "activeProfiles=[1d], currentProfiles=[], clockDriftMinutes=")
            assertContains(out, "ExpirySetupReport(clockOk=true, timezone=Africa/Kinshasa, profilesOk=1, profilesTotal=1, failedProfiles=[], error=null)")
            // Setup creates exactly one scheduler entry named "jpc-guard".
            val guard = stub.rows("/system/scheduler").single { it["name"] == "jpc-guard" }
            assertEquals("ObteLin guard #v5 g2 r7", guard["comment"])
            assertContains(stub.rows("/ip/hotspot/user/profile").single { it["name"] == "1d" }["on-login"].orEmpty(), "jpc-v5")
        }
    }

    @Test
    fun `C10 voucher health is scanned and repaired`() {
        RouterStub(coreSeed).start().use { stub ->
            val out = testKoin().paid().session(addRouter(stub) + "health scan\nhealth repair\n")
            // "Gardien d'expiration absent" is printed because no guard is installed yet. Each
            // user is classified against the 2026-06-10 12:00 clock: run1's later date gives
            // RUNNING, exp1's earlier date gives EXPIRED_STILL_ACTIVE, and used1 has uptime but no
            // date.
            assertContains(out, "Gardien d'expiration absent\nnew1  1d  NEW\nrun1  1d  RUNNING\nexp1  1d  EXPIRED_STILL_ACTIVE\nused1  1d  USED_WITHOUT_EXPIRY\noff1  1d  DISABLED")
            // One expired user is retired, one undated used user gets a date, and the engine is
            // installed on the single marked profile.
            assertContains(out, "RepairOutcome(expired=1, dated=1, normalized=0, enginesInstalled=1, failures=0)")
            val users = stub.rows("/ip/hotspot/user").associateBy { it["name"] }
            // The retired user's comment keeps its date behind the "jpx " prefix, and the user is
            // disabled.
            assertEquals("jpx 2026-06-09 10:00:00", users["exp1"]?.get("comment"))
            assertEquals("true", users["exp1"]?.get("disabled"))
            // used1 is dated from the clock plus the profile's 1d: 2026-06-10 12:00 + 1 day.
            assertEquals("2026-06-11 12:00:00", users["used1"]?.get("comment"))
        }
    }

    @Test
    fun `C11 a guard cycle repairs, books sales and reads the journal, then fleet, journal and activity`() {
        RouterStub(coreSeed).start().use { stub ->
            val koin = testKoin().paid()
            val out = koin.session(
                addRouter(stub) + addRouter(stub, "r2") + "guard cycle\nguard sales\nguard fleet\nguard journal\nguard journal router=r2\n" +
                    "activity list\nactivity unread\nactivity read\nactivity unread\nactivity clear\nactivity list\n",
            )
            // After the cycle the guard counts as installed, so the report heads with "Expiration
            // protégée".
            assertContains(out, "> Expiration protégée\nnew1  1d  NEW")
            assertContains(out, "exp1  1d  EXPIRED_RETAINED")
            // Activity starts with 0 unread entries. The journal turns the log line "jpc-guard:
            // expire old1" into "expired old1" for each router.
            assertContains(out, "> 0\n> ok\n> expired  old1  \n> expired  old1  \n")
            val sales = koin.get<ObteLinDatabase>().obteLinDatabaseQueries.selectSalesBetweenRouter("r1", 0, Long.MAX_VALUE).executeAsList()
            // Only vouchers with use are booked, each under the id "sale-r-<router>-<name>"; new1
            // and off1 have none.
            assertEquals(setOf("sale-r-r1-run1", "sale-r-r1-exp1", "sale-r-r1-used1"), sales.map { it.id }.toSet())
            assertTrue(sales.all { it.amount == 500.0 })
            // After `activity read` the unread count is 0, and after `activity clear` the list is
            // empty.
            assertTrue(out.trimEnd().endsWith("> 0\n> ok\n> (none)\n>"))
        }
    }

    @Test
    fun `C12 the monitor finds the path, alerts on a router going offline and on the Internet coming back`() {
        RouterStub(coreSeed).start().use { stub ->
            val koin = testKoin().paid()
            // r2 uses a closed API port, so only r2 fails to connect.
            koin.session(addRouter(stub) + addRouter(stub, "r2", closedPort()))
            val first = koin.session("monitor status\nmonitor check\nmonitor check\nmonitor check\nmonitor alerts\n")
            // Before any check the path reads offline; the first check finds the router on the
            // LAN.
            assertContains(first, "running=false\npath=offline\n> lan\n")
            // OFFLINE is raised for r2 only after the repeated failures of the three checks.
            assertContains(first, "> OFFLINE  Shopr2  Shopr2 — injoignable en local et a distance\n")
            assertFalse(first.contains("INTERNET"), "the first Internet test only records a baseline")
            // Adding a ping reply makes the router's Internet test succeed from now on.
            stub.add("/ping", mapOf("time" to "9ms", "received" to "1"))
            val again = koin.session("monitor check\nmonitor check\nmonitor check\nmonitor alerts\nmonitor test\nmonitor clear\nmonitor alerts\n")
            // Alerts list newest first, so INTERNET_UP comes before the earlier OFFLINE.
            assertContains(again, "> INTERNET_UP  Shopr1  Shopr1 — acces Internet de nouveau OK\nOFFLINE  Shopr2")
            // `monitor test` and `monitor clear` each print "ok", and the cleared list prints
            // "(none)".
            assertTrue(again.trimEnd().endsWith("> ok\n> ok\n> (none)\n>"))
        }
    }
}
