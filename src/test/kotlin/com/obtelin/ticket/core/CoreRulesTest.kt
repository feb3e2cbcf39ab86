/*
 * Checks the pure rules behind the core jobs with fixed inputs: duration parsing, generation input
 * limits, comment and clock parsing, voucher classification, report windows and sums, consumption,
 * and CSV. It also checks the SQL queries and RouterRepository bookkeeping against a fresh test
 * database. Some cases run a command session against a RouterStub or a local ServerSocket to
 * observe trash restore and monitor alert state. Every test builds its own Koin container, so no
 * state carries over between tests.
 */
package com.obtelin.ticket.core

import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.expiry.VoucherHealth
import com.obtelin.ticket.data.monitor.AlertKind
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.report.ConsumptionCalculator
import com.obtelin.ticket.data.report.ConsumptionWindow
import com.obtelin.ticket.data.report.CsvExport
import com.obtelin.ticket.data.report.ReportPreset
import com.obtelin.ticket.data.report.ReportSale
import com.obtelin.ticket.data.report.ReportTicket
import com.obtelin.ticket.data.report.ReportWindow
import com.obtelin.ticket.data.report.buildPerformanceReport
import com.obtelin.ticket.data.repository.MikhmonComment
import com.obtelin.ticket.data.repository.MikhmonScriptBuilder
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterClock
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.isTicketTimeLimitValid
import com.obtelin.ticket.data.repository.parseDurationMinutes
import com.obtelin.ticket.data.repository.ticketGenerationInputError
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.domain.model.TicketStatus
import com.obtelin.ticket.paid
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toInstant
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CoreRulesTest {
    @Test
    fun `durations and generation inputs`() {
        // 3w2d1h5m = 3 × 10080 + 2 × 1440 + 60 + 5 = 33185 minutes; the 9 seconds are dropped.
        assertEquals(33185, parseDurationMinutes("3w2d1h5m9s"))
        // A day prefix before a clock time: 1440 + 2 × 60 + 3 = 1563, again dropping the seconds.
        assertEquals(1563, parseDurationMinutes("1d 02:03:04"))
        assertEquals(0, parseDurationMinutes("none"))
        // Units must go from largest to smallest, so "2h1d" is rejected while "1d2h" passes.
        assertTrue(isTicketTimeLimitValid("1d2h") && isTicketTimeLimitValid("01:30:00") && !isTicketTimeLimitValid("2h1d"))
        // The count must be within 1 to 200, so 201 is rejected before the length is checked.
        assertEquals("Choisissez 1 à 200 tickets.", ticketGenerationInputError("201", "6", "", "", "", false))
        assertEquals("Choisissez une longueur de code entre 3 et 12.", ticketGenerationInputError("5", "2", "", "", "", false))
        // A prefix with a space is rejected with a message about the prefix.
        assertTrue(ticketGenerationInputError("5", "6", "a b", "", "", false)!!.startsWith("Préfixe"))
        assertNull(ticketGenerationInputError("5", "6", "HS-", "30m", "", false))
    }

    @Test
    fun `comments and router dates are read, expiries computed`() {
        // Leading whitespace is tolerated; the text splits into mode, batch, date and a note that
        // keeps its spaces.
        val c = MikhmonComment.parse(" up-1234-06.10.26-Famille Kabila")!!
        assertEquals(listOf("up", "1234", "06.10.26", "Famille Kabila"), listOf(c.mode, c.batch, c.date, c.note))
        // A plain date-time comment is not a batch comment, so parsing returns null.
        assertNull(MikhmonComment.parse("2026-06-11 10:00:00"))
        val midnight = LocalDate(2026, 6, 10).atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        // The date "06.10.26" is read as month, day, year: midnight of 2026-06-10 in the system
        // zone.
        assertEquals(midnight, MikhmonComment.parseSaleMillis(c))
        // Month 13 is invalid, so there is no sale time.
        assertNull(MikhmonComment.parseSaleMillis(c.copy(date = "13.40.26")))
        // 1h30m is 5,400,000 ms and is added to the start of 1000 ms.
        assertEquals(1_000L + 5_400_000, MikhmonScriptBuilder.computeExpiryMs(1_000L, "1h30m"))
        // An empty limit yields 0 instead of the start time.
        assertEquals(0L, MikhmonScriptBuilder.computeExpiryMs(1_000L, ""))

        val plans = testKoin().get<PlanRepository>()
        // The router's "mon/dd/yyyy" date form and the ISO form both parse; seconds are kept when
        // given.
        assertEquals(LocalDateTime(2026, 6, 10, 14, 30), plans.parseRouterLocalDateTime(RouterClock("jun/10/2026", "14:30", "")))
        assertEquals(LocalDateTime(2026, 6, 10, 14, 30, 5), plans.parseRouterLocalDateTime(RouterClock("2026-06-10", "14:30:05", "")))
        assertNull(plans.parseRouterLocalDateTime(RouterClock("xyz/10/2026", "14:30", "")))
        // An impossible calendar date such as February 30 yields null rather than rolling over.
        assertNull(plans.parseRouterLocalDateTime(RouterClock("2026-02-30", "14:30", "")))
        assertNull(VoucherClassifier.parseIso("2026-02-30 10:00"))
        // The parsed year comes from the second argument, 2024.
        assertEquals(LocalDateTime(2024, 3, 5, 14, 30), VoucherClassifier.parseLegacy("mar/05/25 14:30", 2024))
    }

    @Test
    fun `vouchers are classified by comment, counters, limit and profile engine`() {
        val now = LocalDateTime(2026, 6, 10, 12, 0)
        // The engine map holds only profile "1d", so any voucher on "other" has no engine.
        val engine = mapOf("1d" to ProfileEngine.fromProfileRow(mapOf("name" to "1d", "on-login" to """:put (",ntf,500,1d,800,,Enable,")""")))
        fun health(comment: String, profile: String = "1d", vararg extra: Pair<String, String>) =
            VoucherClassifier.classify(mapOf("name" to "v", "comment" to comment, "profile" to profile) + extra, engine, now)?.health
        // The 1d validity is read as 86,400 seconds.
        assertTrue(engine.getValue("1d").run { hasMarker && notice && lockUser && !upToDate && validitySeconds == 86_400L })
        // A retired "jpx" voucher that still has a 1s uptime limit counts as residue, while a
        // disabled one counts as retained.
        assertEquals(VoucherHealth.NOTICE_RESIDUE, health("jpx 2026-06-09 10:00:00", "1d", "limit-uptime" to "1s"))
        assertEquals(VoucherHealth.EXPIRED_RETAINED, health("jpx 2026-06-09 10:00:00", "1d", "disabled" to "true"))
        // A date equal to now with a 1s limit is also residue.
        assertEquals(VoucherHealth.NOTICE_RESIDUE, health("2026-06-10 12:00:00", "1d", "limit-uptime" to "1s"))
        assertEquals(VoucherHealth.PROFILE_WITHOUT_ENGINE, health("2026-06-11 12:00:00", "other"))
        // Without a date or engine, uptime under the limit gives RUNNING; with neither, UNMANAGED.
        assertEquals(VoucherHealth.RUNNING, health("", "other", "uptime" to "5m", "limit-uptime" to "1h"))
        assertEquals(VoucherHealth.UNMANAGED, health("", "other"))
        // A slash-form date in a comment is not accepted, even when the day is valid.
        assertEquals(VoucherHealth.UNREADABLE_DATE, health("jun/09/2026 10:00:00"))
        assertEquals(VoucherHealth.UNREADABLE_DATE, health("jun/45/2026 10:00:00"))
        // A disabled voucher with a past date reads as DISABLED, not as expired.
        assertEquals(VoucherHealth.DISABLED, health("2026-06-09 10:00:00", "1d", "disabled" to "true"))
        // A row without a profile is not classified at all.
        assertNull(VoucherClassifier.classify(mapOf("name" to "default-trial"), engine, now))
    }

    @Test
    fun `report windows, performance sums and consumption cut-offs`() {
        val day = LocalDate(2026, 6, 10)
        // LAST_7 counts the given day, so the seven days run from 06-04 to 06-10; MONTH starts on
        // the 1st.
        assertEquals(LocalDate(2026, 6, 4), ReportWindow.preset(ReportPreset.LAST_7, day).from)
        assertEquals(LocalDate(2026, 6, 1), ReportWindow.preset(ReportPreset.MONTH, day).from)
        // A window longer than a year is rejected in the constructor.
        assertFailsWith<IllegalArgumentException> { ReportWindow(LocalDate(2025, 1, 1), LocalDate(2026, 1, 2)) }
        val zone = TimeZone.UTC
        val window = ReportWindow(LocalDate(2026, 6, 8), LocalDate(2026, 6, 10))
        val end = window.endExclusive(zone)
        val sales = listOf(
            ReportSale("t1", "Day", "ana", 500.0, end - 1), ReportSale("t1", "Day", "ana", 500.0, end - 2),
            ReportSale("t2", "Week", "bob", 2000.0, window.start(zone)), ReportSale("t3", "Day", "ana", 900.0, end),
        )
        // The operator filter keeps only ana's sales. The t1 sales at end-1 and end-2 count as one
        // ticket but add 500 + 500 = 1000, and t3 at exactly the exclusive end is left out.
        val r = buildPerformanceReport(window, sales, listOf(ReportTicket("Month", "bob", TicketStatus.USED)), zone, operator = "ana")
        assertEquals(1000.0, r.revenue)
        assertEquals(1, r.plans.single().tickets)
        // Three days, 06-08 to 06-10; both kept sales fall on the last day.
        assertEquals(listOf(0.0, 0.0, 1000.0), r.days.map { it.amount })
        // Available plans are gathered before the operator filter, from sales and tickets, and
        // sorted by name.
        assertEquals(listOf("Day", "Month", "Week"), r.availablePlans)
        // created is 0 because the only ticket belongs to bob.
        assertEquals(0, r.created)

        val profiles = mapOf("1d" to ProfileEngine("1d", true, true, false, "1d", price = "0", sellingPrice = "700"))
        fun row(name: String, comment: String) = mapOf("name" to name, "profile" to "1d", "comment" to comment, "uptime" to "1h")
        val rows = listOf(row("a", "2026-06-11 08:00:00"), row("b", "2026-06-10 08:00:00"), row("c", ""), row("d", "free text"))
        // With a 1d validity, a's expiry of 06-11 08:00 points to a first use today and b's to
        // yesterday. That makes 1 sale at the 700 selling price, with the empty and free-text
        // comments c and d counted as undated.
        val today = ConsumptionCalculator.compute(rows, profiles, emptyMap(), LocalDateTime(2026, 6, 10, 12, 0), ConsumptionWindow.TODAY)
        assertEquals(listOf(1, 700.0, 2), listOf(today.soldTotal, today.revenueTotal, today.undatedUsed))
        // In ALL every row counts, and the given price of 300 for 1d is used: 4 × 300 = 1200.
        val all = ConsumptionCalculator.compute(rows, profiles, mapOf("1d" to 300.0), null, ConsumptionWindow.ALL)
        assertEquals(listOf(4, 1200.0, 0), listOf(all.soldTotal, all.revenueTotal, all.undatedUsed))
    }

    @Test
    fun `CSV quotes only what needs it and totals the sales`() {
        // Lines come out ordered by date, so date 1 comes before date 2.
        val csv = CsvExport.saleLines(
            listOf(CsvExport.SaleLine(2, "b\"x", "Day", "", 12.5), CsvExport.SaleLine(1, "a,b", "Week", "ana", 12.0)), "USD",
        ).lines()
        assertEquals("Date,Utilisateur,Plan,Operateur,Montant,Devise", csv[0])
        // Only fields holding a comma or a quote are quoted, with inner quotes doubled; 12.0
        // prints as "12" and 12.5 stays 12.5.
        assertTrue(csv[1].endsWith(",\"a,b\",Week,ana,12,USD") && csv[2].endsWith(",\"b\"\"x\",Day,,12.5,USD"))
        assertEquals("TOTAL,,,,24.5,USD", csv[3])
        // A zero date leaves the first column empty.
        assertEquals(",x,Day,,0,USD", CsvExport.saleLines(listOf(CsvExport.SaleLine(0, "x", "Day", "", 0.0)), "USD").lines()[1])
    }

    @Test
    fun `the queries bind their values and keep their bounds`() {
        val koin = testKoin()
        val q = koin.get<ObteLinDatabase>().obteLinDatabaseQueries
        koin.storeTickets("a", expiresAt = 100L)
        koin.storeTickets("b", expiresAt = 101L)
        koin.storeTickets("c")
        q.insertSale("s1", "t-a", "Day", 0.0, 10, null, "r1")
        // The quote and SQL text stay part of the plan name; the later queries still read
        // SaleEntity.
        q.insertSale("s2", "t-b", "Day'); DROP TABLE SaleEntity; --", 5.0, 20, null, "r1")
        q.insertSale("s3", "t-c", "Day", 7.0, 30, null, "r2")
        // Both bounds are inclusive: sales at 10 and 20 are returned.
        assertEquals(listOf("s1", "s2"), q.selectSalesBetween(10, 20).executeAsList().map { it.id })
        // The limit of 1 returns r1's newest sale, s2.
        assertEquals(listOf("s2"), q.selectRecentSalesRouter("r1", 1).executeAsList().map { it.id })
        // An expiry equal to the cutoff counts, so a (100) is returned and b (101) is not; c has
        // no expiry.
        assertEquals(listOf("a"), q.selectExpiredActiveTicketsByRouter("r1", 100).executeAsList().map { it.username })
        q.updateTicketStatus("EXPIRED", "t-b")
        // Once b is EXPIRED it is no longer active, so a raised cutoff still returns only a.
        assertEquals(listOf("a"), q.selectExpiredActiveTicketsByRouter("r1", 200).executeAsList().map { it.username })

        val repo = koin.get<RouterRepository>()
        // Only s1 has amount 0, and it takes the Day price of 400.
        assertEquals(1, repo.repairZeroSales("r1", mapOf("Day" to 400.0)))
        assertEquals(400.0, q.selectSalesBetween(10, 10).executeAsOne().amount)
        // Repeating with "a" books nothing new: each used ticket gets one "sale-t-<id>" entry, and
        // a is marked USED.
        repo.reconcileUsageRevenue("r1", setOf("c", "a"))
        repo.reconcileUsageRevenue("r1", setOf("a"))
        assertEquals(setOf("sale-t-a", "sale-t-c"), q.selectSalesBetweenRouter("r1", 0, Long.MAX_VALUE).executeAsList().map { it.id }.toSet() - setOf("s1", "s2"))
        assertEquals("USED", q.selectAllTickets().executeAsList().single { it.username == "a" }.status)

        repo.wipeAllBusinessData()
        assertTrue(q.selectAllTickets().executeAsList().isEmpty() && q.selectSalesBetween(0, 99).executeAsList().isEmpty())
    }

    @Test
    fun `router sales are booked once, dated at first use and priced from plan or profile`() {
        val koin = testKoin()
        val repo = koin.get<RouterRepository>()
        koin.storeTickets("mine")
        val engine = mapOf("1d" to ProfileEngine("1d", true, true, false, "1d", price = "300"))
        fun check(name: String, comment: String, uptime: Long, expires: LocalDateTime? = null) =
            VoucherCheck("*1", name, "1d", comment, false, uptime, 0, VoucherHealth.RUNNING, expires)
        val expiry = LocalDateTime(2026, 6, 11, 10, 0)
        val checks = listOf(check("mine", "2026-06-11 10:00:00", 60, expiry), check("other", "", 60), check("fresh", "vc-1-06.10.26-", 0))
        // mine and other have uptime and are booked. fresh has none. The plan map's 0.0 price
        // falls back to the profile's 300.
        assertEquals(2, repo.recordRouterSales("r1", checks, engine, mapOf("1d" to 0.0)))
        // A second pass books nothing, since both sales already exist.
        assertEquals(0, repo.recordRouterSales("r1", checks, engine, emptyMap()))
        val sales = koin.get<ObteLinDatabase>().obteLinDatabaseQueries.selectSalesBetweenRouter("r1", 0, Long.MAX_VALUE)
            .executeAsList().associateBy { it.id }
        val firstUse = LocalDateTime(2026, 6, 10, 10, 0).toInstant(TimeZone.currentSystemDefault())
        // The sale time is the expiry minus the 1d validity: 2026-06-11 10:00 minus 1 day.
        assertEquals(firstUse.toEpochMilliseconds(), sales.getValue("sale-t-mine").soldAtEpochMs)
        // mine matches a stored ticket, so it takes that ticket's id and operator.
        assertEquals("ana", sales.getValue("sale-t-mine").operatorId)
        assertEquals(listOf(300.0, 300.0), sales.values.map { it.amount })
        // A voucher with no stored ticket uses its router-scoped sale id as the ticket id too.
        assertEquals("sale-r-r1-other", sales.getValue("sale-r-r1-other").ticketId)
    }

    @Test
    fun `the trash restores only missing vouchers and only their router fields`() {
        RouterStub(coreSeed).start().use { stub ->
            val koin = testKoin().paid()
            koin.session(addRouter(stub) + "voucher bulk action=DELETE names=run1,exp1\n")
            // exp1 is recreated on the router before the restore, so it is no longer missing.
            stub.add("/ip/hotspot/user", mapOf("name" to "exp1", "profile" to "default"))
            koin.session("voucher restore names=run1,exp1\n")
            val users = stub.rows("/ip/hotspot/user").filter { it["name"] == "run1" || it["name"] == "exp1" }
            // Only run1 is restored; the existing exp1 keeps its "default" profile.
            assertEquals(listOf("exp1", "run1"), users.map { it["name"] })
            assertEquals("default", users[0]["profile"])
            // The restored user carries only the router fields, without uptime or byte counters.
            assertEquals(setOf(".id", "name", "password", "profile", "server", "comment", "disabled"), users[1].keys)
            // After the restore the trash is empty, including the entry for exp1 that was not
            // restored.
            assertTrue(koin.session("voucher trash\n").contains("(none)"))
        }
    }

    @Test
    fun `the monitor alerts offline after three failures, online only after offline, and not at all when off`() {
        val koin = testKoin().paid()
        val prefs = koin.get<AppPreferences>()
        // With a backlog of 5, connections are accepted by the OS without `accept()`, which is
        // enough for a check to succeed.
        val socket = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        koin.session("router add id=r1 name=Box host=127.0.0.1 port=${socket.localPort} user=a password=b\n")
        val monitor = koin.get<RouterMonitor>()
        fun kinds() = monitor.alerts.value.map { it.kind }
        runBlocking {
            monitor.checkOnce()
            assertEquals(emptyList(), kinds(), "a first success records no alert")
            socket.close()
            // Two failures are below the threshold and raise no alert.
            repeat(2) { monitor.checkOnce() }
            assertEquals(emptyList(), kinds())
            monitor.checkOnce()
            assertEquals(listOf(AlertKind.OFFLINE), kinds(), "one alert, at the third failure")
            // Listening again on the same port makes the next check succeed after OFFLINE, and
            // ONLINE is added in front of it.
            ServerSocket(socket.localPort, 5, InetAddress.getLoopbackAddress()).use {
                monitor.checkOnce()
                assertEquals(listOf(AlertKind.ONLINE, AlertKind.OFFLINE), kinds())
                prefs.monitorEnabled = false
                monitor.clearAlerts()
            }
            // With monitoring off, four checks against the closed port raise nothing.
            repeat(4) { monitor.checkOnce() }
            assertEquals(emptyList(), kinds())
        }
    }
}
