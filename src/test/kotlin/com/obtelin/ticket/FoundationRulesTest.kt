/*
 * Checks core rules of the app with JUnit 5: how a RouterConfig chooses and cleans its endpoints
 * and accepts a router's identity, how hosts are classified, how MNDP replies are parsed, how the
 * SQLDelight queries behave on a fresh in-memory SQLite schema and after a migration from version
 * 9, and how router-scoped preferences work. Most router tests copy the `lan` fixture and change
 * one field, so each assertion shows the effect of that one change. Each database test creates its
 * own in-memory driver, so the tests share no database state.
 */
package com.obtelin.ticket

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.RouterEntity
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.isPrivateOrCgnat
import com.obtelin.ticket.domain.model.markAmbiguousLanHosts
import com.obtelin.ticket.domain.model.sanitizeGatewayHost
import com.obtelin.ticket.platform.parseMndp
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FoundationRulesTest {
    private val lan = RouterConfig(id = "r1", name = "Shop", host = "192.168.1.10", username = "admin", password = "x")

    @Test
    fun `router endpoints follow the chosen path and skip an unmapped gateway`() {
        // The remote host is given as a URL with a scheme and a slash and is stored as the bare
        // host. LAN comes first unless useRemote is set, and 8728 is the default LAN port.
        val gw = lan.copy(remoteHost = "https://203.0.113.7/", remoteApiPort = 18728)
        assertEquals(listOf("192.168.1.10" to 8728, "203.0.113.7" to 18728), gw.candidateEndpoints())
        assertEquals(listOf("203.0.113.7" to 18728, "192.168.1.10" to 8728), gw.copy(useRemote = true).candidateEndpoints())
        // A remote API port of 0 drops the gateway from the endpoints.
        assertEquals(listOf("192.168.1.10" to 8728), gw.copy(remoteApiPort = 0).candidateEndpoints())
        assertEquals(listOf("192.168.1.10"), lan.copy(remoteHost = "10.0.0.9").candidateHosts(), "a private gateway is not usable")
        // sanitizedForVpn moves the mynetname host into cloudDnsName and clears both remoteHost
        // and the SSH port.
        val moved = lan.copy(remoteHost = "abc.sn.mynetname.net", remoteSshPort = 22).sanitizedForVpn()
        assertEquals("" to "abc.sn.mynetname.net", moved.remoteHost to moved.cloudDnsName)
        assertEquals(0, moved.remoteSshPort)
    }

    @Test
    fun `identity checks refuse a conflicting fingerprint and a generic name on an ambiguous LAN`() {
        val pinned = lan.copy(serialNumber = "AB12")
        // The serial matches case-insensitively (AB12 and ab12), and it wins even though the name
        // "x" differs.
        assertTrue(pinned.acceptsEndpointIdentity("203.0.113.7", RouterIdentity("x", "7", serialNumber = "ab12")))
        // A conflicting serial is refused even though the name matches.
        assertFalse(pinned.acceptsEndpointIdentity("192.168.1.10", RouterIdentity("Shop", "7", serialNumber = "ZZ")))
        val shared = markAmbiguousLanHosts(listOf(lan, lan.copy(id = "r2", name = "Bar"))).first()
        assertTrue(shared.ambiguousLan)
        assertFalse(shared.acceptsEndpointIdentity("192.168.1.10", RouterIdentity("MikroTik", "7")))
        assertTrue(shared.acceptsEndpointIdentity("192.168.1.10", RouterIdentity("shop", "7")))
        // A live identity is refused when another router in the fleet (r9) has the same name.
        assertFalse(lan.acceptsLiveIdentity(RouterIdentity("Shop", "7"), listOf(lan.copy(id = "r9"))), "a name shared in the fleet")
    }

    @Test
    fun `host classification`() {
        assertTrue(isPrivateOrCgnat("100.64.3.1") && isPrivateOrCgnat("172.16.0.1/24"))
        assertFalse(isPrivateOrCgnat("172.32.0.1"))
        // Scheme, IPv6 brackets, port, path, query and surrounding spaces are all stripped from
        // the host.
        assertEquals("fe80::1", sanitizeGatewayHost("https://[fe80::1]:443/x"))
        assertEquals("gw.example.net", sanitizeGatewayHost(" gw.example.net:8443/path?q "))
    }

    @Test
    fun `MNDP replies are read from their TLVs`() {
        // Each TLV is a two-byte type and a two-byte length with zero high bytes, then the value,
        // so this helper only works for values under 256.
        fun tlv(type: Int, v: ByteArray) = byteArrayOf(0, type.toByte(), 0, v.size.toByte()) + v
        val packet = ByteArray(4) + tlv(1, byteArrayOf(0x4C, 0x5E, 0x0C, 1, 2, 3)) + tlv(5, "Shop".toByteArray()) +
            tlv(17, byteArrayOf(127, 0, 0, 2)) + tlv(12, "hAP".toByteArray())
        // The four zero bytes form the header. The assertion expects TLVs 1, 5, 17 and 12 to fill
        // mac, identity, ip and board.
        val d = parseMndp(packet, packet.size, "127.0.0.9")!!
        assertEquals(listOf("4C:5E:0C:01:02:03", "Shop", "127.0.0.2", "hAP"), listOf(d.mac, d.identity, d.ip, d.board))
        // A length of 22 covers the header (4), the MAC TLV (4+6) and the identity TLV (4+4), so
        // parsing stops before the IPv4 TLV and the source address is used instead.
        assertEquals("127.0.0.9", parseMndp(packet, 4 + 10 + 8, "127.0.0.9")!!.ip, "source address without an IPv4 TLV")
        // A header with no TLVs gives null.
        assertNull(parseMndp(ByteArray(4), 4, "x"))
    }

    @Test
    fun `queries on a fresh schema`() {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { ObteLinDatabase.Schema.create(it) }
        val q = ObteLinDatabase(driver).obteLinDatabaseQueries
        fun ticket(id: String, user: String, router: String, created: Long, expires: Long?) =
            q.insertTicket(id, "p1", "1 Heure", user, user, "VOUCHER_CODE", "ACTIVE", created, expires, 500.0, router, null, "", 0.0, "")
        ticket("t1", "ab12", "r1", 100, 150)
        ticket("t2", "cd34", "r1", 200, 900)
        ticket("t3", "ab99", "r2", 300, null)
        // Inserting t1 again, now with expiry 140, must neither fail nor add a row; the next
        // assertion still counts three tickets.
        ticket("t1", "ab12", "r1", 100, 140)
        // Newest created first: 300, 200, 100.
        assertEquals(listOf("t3", "t2", "t1"), q.selectAllTickets().executeAsList().map { it.id })
        assertEquals(listOf("t1"), q.selectTicketsByQueryRouter("r1", "ab", "ab").executeAsList().map { it.id })
        assertEquals(listOf("t3", "t1"), q.selectTicketsByQuery("ab", "ab").executeAsList().map { it.id })
        // At time 500 only t1 has expired. t2 expires at 900, and t3 has no expiry and belongs to
        // r2.
        assertEquals(listOf("t1"), q.selectExpiredActiveTicketsByRouter("r1", 500).executeAsList().map { it.id })
        // Removal goes by username and marks the ticket INVALIDATED instead of deleting it.
        q.markTicketRemoved("r1", "cd34")
        assertEquals("INVALIDATED", q.selectTicketsByRouter("r1").executeAsList().first { it.id == "t2" }.status)
        assertEquals(listOf("t1"), q.selectReportTickets("r1", 100, 200).executeAsList().map { it.id })

        listOf(10L, 20L, 30L).forEach { q.insertSale("s$it", "t$it", "1 Heure", 500.0, it, null, if (it == 30L) "" else "r1") }
        // Both bounds are inclusive: sales at 10 and 20 are returned. s30 has an empty router.
        assertEquals(listOf("s10", "s20"), q.selectSalesBetweenRouter("r1", 10, 20).executeAsList().map { it.id })
        // Backfill gives the sale with an empty router to r1, so s30 becomes the newest of its two
        // most recent sales.
        q.backfillSaleRouter("r1")
        assertEquals(listOf("s30", "s20"), q.selectRecentSalesRouter("r1", 2).executeAsList().map { it.id })

        q.archiveVoucher("a1", "r1", "ab12", "{}", "test", 1_000)
        q.archiveVoucher("a2", "r1", "cd34", "{}", "test", 5_000)
        q.markVoucherRestored(6_000, "a2")
        // With cutoff 500 only a1 remains: the restored a2 is gone although both are newer than
        // 500. Purging at 2000 then removes a1, archived at 1000.
        q.purgeVoucherArchive(500)
        assertEquals(listOf("a1"), q.selectArchivedVouchers("r1").executeAsList().map { it.id })
        q.purgeVoucherArchive(2_000)
        assertTrue(q.selectArchivedVouchers("r1").executeAsList().isEmpty())

        q.insertPlan("p1", "1 Heure", 60, null, "2M/2M", 500.0, "CDF", "PAUSED", "1H", 1, 0.0, 0, null, null, "1h", "5m", "REMOVE", "")
        // Backfill sets the plan's router to r1.
        q.backfillPlanRouter("r1")
        assertEquals("r1", q.selectPlanById("p1").executeAsOne().routerId)
        q.deletePlan("p1")
        assertTrue(q.selectAllPlans().executeAsList().isEmpty())

        fun router(id: String) = RouterEntity(id, id, "127.0.0.1", 8728, "admin", "pw", 0, 0, "", 0, 22, 8291, 0, "", 0, 0, 0, 0, "", "", "", "", "")
        q.insertRouter(router("a")); q.insertRouter(router("b"))
        q.setActiveRouter("b")
        assertEquals("b", q.selectActiveRouter().executeAsOne().id)
        q.setActiveRouter("a")
        // Activating a clears b, so exactly one router stays active, in a, b order.
        assertEquals(listOf(1L, 0L), q.selectAllRouters().executeAsList().map { it.isActive })
    }

    @Test
    fun `an old database is migrated up to the current schema`() {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        // Only the version 9 ticket table exists. Migrating to the current version must add the
        // hotspotDns column and the voucher archive table that the next lines use.
        driver.execute(null, "CREATE TABLE TicketEntity (id TEXT NOT NULL PRIMARY KEY, planId TEXT NOT NULL, planName TEXT NOT NULL, " +
            "username TEXT NOT NULL, password TEXT NOT NULL, credentialType TEXT NOT NULL, status TEXT NOT NULL, createdAtEpochMs INTEGER NOT NULL, " +
            "expiresAtEpochMs INTEGER, price REAL NOT NULL, routerId TEXT NOT NULL, operatorId TEXT, comment TEXT NOT NULL DEFAULT '', " +
            "sellingPrice REAL NOT NULL DEFAULT 0)", 0)
        ObteLinDatabase.Schema.migrate(driver, 9, ObteLinDatabase.Schema.version)
        val q = ObteLinDatabase(driver).obteLinDatabaseQueries
        q.insertTicket("t", "p", "P", "u", "u", "VOUCHER_CODE", "ACTIVE", 1, null, 0.0, "r", null, "", 0.0, "wifi.zone")
        assertEquals("wifi.zone", q.selectAllTickets().executeAsOne().hotspotDns)
        q.archiveVoucher("a", "r", "u", "{}", "x", 1)
        assertEquals(1, q.selectArchivedVouchers("r").executeAsList().size)
    }

    @Test
    fun `router-scoped settings fall back to the global value and stay per router`() {
        val prefs = testKoin().get<AppPreferences>()
        prefs.currency = "EUR"
        // EUR is set before any router is active and is read back under r1 as the fallback. USD is
        // then stored for r1 only, so r2 still sees EUR, and r1's export holds just pref_currency.
        prefs.activeRouterId = "r1"
        assertEquals("EUR", prefs.currency)
        prefs.currency = "USD"
        prefs.activeRouterId = "r2"
        assertEquals("EUR", prefs.currency)
        assertEquals(mapOf("pref_currency" to "USD"), prefs.exportScopedSettings("r1"))
        // A blank PIN leaves no PIN set.
        prefs.setPin(" ")
        assertFalse(prefs.hasPin)
        // About 900 × 28 ≈ 25000 characters, well past 8192, must come back unchanged.
        val journal = "[" + (1..900).joinToString(",") { "{\"n\":$it,\"user\":\"ticket$it\"}" } + "]"
        prefs.setExpiryJournalJson("r1", journal)
        assertEquals(journal, prefs.expiryJournalJson("r1"), "a value past the preferences' 8192 characters")
        // A shorter value written afterwards replaces the long one completely.
        prefs.setExpiryJournalJson("r1", "[]")
        assertEquals("[]", prefs.expiryJournalJson("r1"))
    }
}
