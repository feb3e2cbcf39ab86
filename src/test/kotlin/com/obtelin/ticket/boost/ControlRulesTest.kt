/*
 * Exercises the traffic monitor, the data regulator and the ticket purge against FakeOps, an
 * in-memory router whose tables are mutable rows keyed by API path. Each test seeds the tables and
 * runs a job, then edits rows or the clock between calls and reads the tables back. The asserts
 * therefore cover both what a job returns and what it writes. TrafficMonitor needs two samples for
 * a rate, DataRegulator's install, status and remove act on the same rows in turn, and the result
 * of TicketPurge's scan feeds its purge.
 */
package com.obtelin.ticket.boost

import com.obtelin.ticket.data.control.DataRegulator
import com.obtelin.ticket.data.control.PurgeReason
import com.obtelin.ticket.data.control.RegulatorConfig
import com.obtelin.ticket.data.control.TicketPurge
import com.obtelin.ticket.data.control.TrafficMonitor
import com.obtelin.ticket.data.security.RouterOps
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Router tables in memory, for the rules the jobs rest on. */
class FakeOps(vararg seed: Pair<String, List<Map<String, String>>>) : RouterOps {
    /**
     * One counter serves all tables, so every row gets a distinct ".id" of the form "*n": seed
     * rows first, in seed order, then rows in the order they are added.
     */
    private var next = 1
    /**
     * The generated ".id" is put first in each seed row, so a ".id" given in the seed would
     * override it.
     */
    val tables = seed.associate { (p, rows) -> p to rows.map { (mapOf(".id" to "*${next++}") + it).toMutableMap() }.toMutableList() }.toMutableMap()
    /**
     * Reading an unknown path through table creates it empty, while tables[p] does not, which lets
     * a test see whether a job touched a path.
     */
    fun table(p: String) = tables.getOrPut(p) { mutableListOf() }
    /**
     * Filters are ignored, and each row is handed out as a copy, so a job can change stored rows
     * only through set, add or remove.
     */
    override suspend fun list(path: String, filters: Map<String, String>) = Result.success(table(path).map { it.toMap() })
    override suspend fun add(path: String, params: Map<String, String>) = Result.success(Unit).also { table(path) += (params + (".id" to "*${next++}")).toMutableMap() }
    /**
     * Fails with the exception from first when no row has that id.
     */
    override suspend fun set(path: String, id: String, params: Map<String, String>) = runCatching { table(path).first { it[".id"] == id }.putAll(params) }
    /**
     * check turns the removal of a missing id into a failed Result, which the purge test relies
     * on.
     */
    override suspend fun remove(path: String, id: String) = runCatching { check(table(path).removeIf { it[".id"] == id }) }
    /**
     * run and call succeed and change nothing.
     */
    override suspend fun run(path: String, params: Map<String, String>) = Result.success(Unit)
    override suspend fun call(path: String, params: Map<String, String>) = Result.success(emptyList<Map<String, String>>())
}

class ControlRulesTest {
    @Test
    fun `traffic rates come from the counter deltas between two samples`() = runBlocking {
        var now = 0L
        val ops = FakeOps(
            "/ip/hotspot/active" to listOf(mapOf("user" to "t1", "mac-address" to "AA", "address" to "10.0.0.2", "bytes-in" to "1000", "bytes-out" to "0")),
            "/ip/dhcp-server/lease" to listOf(mapOf("address" to "10.0.0.2", "host-name" to "phone")),
            "/queue/simple" to listOf(mapOf("name" to "jpc-vip-bob", "target" to "10.0.0.3/32", "bytes" to "0/0"), mapOf("name" to "other", "bytes" to "9/9")),
        )
        // The clock is the lambda over now, so the test moves time by assigning to it.
        val m = TrafficMonitor(ops) { now }
        // The first sample has no earlier counters, so every rate is zero.
        assertEquals(listOf(0L), m.sample().clients.flatMap { listOf(it.downBps, it.upBps) }.distinct())
        now = 2000
        // Over 2000 ms, bytes-out grows by 1,000,000 and bytes-in by 1000. That gives 500,000 B/s
        // * 8 = 4,000,000 b/s down and 500 B/s * 8 = 4000 b/s up for the hotspot user.
        ops.table("/ip/hotspot/active")[0] += mapOf("bytes-in" to "2000", "bytes-out" to "1000000")
        // The queue's "bytes" is up/down: 500 bytes up gives 2000 b/s and 250,000 bytes down gives
        // 1,000,000 b/s. The "other" queue is not listed.
        ops.table("/queue/simple")[0]["bytes"] = "500/250000"
        val s = m.sample()
        assertNull(s.wan)
        // The queue client is labelled by its name without the "jpc-vip-" prefix.
        assertEquals(listOf("t1" to (4_000_000L to 4000L), "bob" to (1_000_000L to 2000L)), s.clients.map { it.label to (it.downBps to it.upBps) })
        // The host name comes from the DHCP lease with the same address.
        assertEquals("phone", s.clients[0].host)
        now = 3000
        ops.table("/ip/hotspot/active")[0] += mapOf("bytes-in" to "0", "bytes-out" to "0")
        // Counters that fall back to zero yield zero, not a negative rate.
        assertEquals(0L to 0L, m.sample().clients[0].let { it.downBps to it.upBps }, "a counter reset is no negative rate")
        // 1,250,000,000 b/s is shown in Gb/s with one decimal.
        assertEquals("1.2 Gb/s", TrafficMonitor.human(1_250_000_000))
    }

    @Test
    fun `regulator reuses the line queue or creates its own, and counts against the budget`() = runBlocking {
        val base = arrayOf(
            "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
            "/ip/hotspot" to listOf(mapOf("interface" to "bridge")),
            "/ip/hotspot/user/profile" to listOf(mapOf("name" to "1h"), mapOf("name" to "vip", "parent-queue" to "q-vip")),
        )
        val own = FakeOps(*base)
        val r = DataRegulator(own)
        // A reset day of 29 is refused before anything is written: no script table exists
        // afterwards.
        assertFailsWith<IllegalArgumentException> { r.install(RegulatorConfig(resetDay = 29)) }
        assertEquals(null, own.tables["/system/script"])
        r.install(RegulatorConfig(budgetGb = 50, resetDay = 5))
        // With no line queue present, install adds its own queue, aimed at the hotspot interface.
        assertEquals(listOf("jpc-regul" to "bridge"), own.table("/queue/simple").map { it["name"] to it["target"] })
        // Only the profile without a parent queue is moved under the new queue; "vip" keeps
        // "q-vip".
        assertEquals(listOf("jpc-regul", "q-vip"), own.table("/ip/hotspot/user/profile").map { it["parent-queue"] })
        r.setUsedGb(25.0)
        val st = r.status()
        // 25 GB used of a 50 GB budget is 50 %; the WAN comes from the DHCP client's interface.
        assertEquals(listOf<Any?>(true, RegulatorConfig(50, 5), "jpc-regul", "ether1", 50), listOf(st.installed, st.config, st.queue, st.wan, st.percent))
        r.remove()
        // remove sets the moved profile's parent to "none", leaves "vip" alone, and deletes the
        // queue, script and scheduler rows.
        assertEquals(listOf("none", "q-vip"), own.table("/ip/hotspot/user/profile").map { it["parent-queue"] })
        assertEquals(emptyList(), own.table("/queue/simple") + own.table("/system/script") + own.table("/system/scheduler"))

        val line = FakeOps(*base, "/queue/simple" to listOf(mapOf("name" to "jpc-total", "max-limit" to "10M/10M")))
        DataRegulator(line).install(RegulatorConfig())
        // When a "jpc-total" queue exists, install reuses it and adds no queue of its own.
        assertEquals(listOf("jpc-total"), line.table("/queue/simple").map { it["name"] })
        // The script carries the line queue's max-limit.
        assertContains(line.table("/system/script").first { it["name"] == "jpc-regul" }["source"]!!, ":local ml \"10M/10M\"")
        // decode reads "|"-separated key=value pairs; fields absent from the text come back as in
        // this expected value.
        assertEquals(RegulatorConfig(7, 1, "3M", "512k"), DataRegulator.decode("budget=7|wan=ether1"))
    }

    @Test
    fun `purge picks one reason per ticket and spares live, account and disabled ones`() = runBlocking {
        // Every test ticket uses the "1h" profile unless a pair overrides it, because later keys
        // replace earlier ones in +.
        fun u(name: String, vararg kv: Pair<String, String>) = mapOf("name" to name, "profile" to "1h") + kv
        val ops = FakeOps(
            "/system/clock" to listOf(mapOf("date" to "aug/20/2025", "time" to "12:00:00")),
            "/ip/hotspot/active" to listOf(mapOf("user" to "live")),
            "/ip/hotspot/user" to listOf(
                u("gone", "comment" to "jpx 2025-08-01 10:00:00"),
                u("timeout", "comment" to "vc-100-07.01.25", "uptime" to "1h", "limit-uptime" to "1h"),
                u("full", "comment" to "vc-100-07.01.25", "bytes-in" to "600", "limit-bytes-total" to "500"),
                u("old", "comment" to "vc-100-07.01.25", "limit-uptime" to "1h"),
                u("young", "comment" to "vc-100-08.10.25", "limit-uptime" to "1h"),
                u("off", "comment" to "vc-100-08.10.25", "disabled" to "true"),
                u("live", "comment" to "jpx 2025-08-01 10:00:00"),
                u("acct", "comment" to "jpx 2025-08-01 10:00:00", "profile" to "acc-month"),
            ),
            "/ip/hotspot/cookie" to listOf(mapOf("user" to "gone")),
        )
        val p = TicketPurge(ops)
        // Each ticket shows up at most once, with a single reason.
        val scan = p.scan(30)
        // "timeout" (uptime at its limit) and "full" (600 bytes over a 500 limit) share "old"'s
        // comment yet come out EXHAUSTED, so exhaustion wins over staleness. "young" differs from
        // "old" only in its comment and is kept.
        assertEquals(
            listOf("gone" to PurgeReason.EXPIRED, "timeout" to PurgeReason.EXHAUSTED, "full" to PurgeReason.EXHAUSTED, "old" to PurgeReason.STALE),
            scan.candidates.map { it.name to it.reason },
        )
        // Disabled tickets are left out unless asked for; when asked, "off" is listed as DISABLED.
        assertEquals(PurgeReason.DISABLED, p.scan(null, includeDisabled = true).candidates.last().reason)
        assertEquals("4 ticket(s) supprimé(s)", p.purge(scan.candidates))
        // The live ticket, the account-profile ticket, the disabled one and "young" all stay.
        assertEquals(listOf("young", "off", "live", "acct"), ops.table("/ip/hotspot/user").map { it["name"] })
        // Removing "gone" also removes its hotspot cookie.
        assertEquals(emptyList(), ops.table("/ip/hotspot/cookie"))
        // A ticket whose removal fails, here because it is already gone, keeps its cookie.
        ops.table("/ip/hotspot/cookie") += mutableMapOf(".id" to "*90", "user" to "gone")
        // Every removal now fails because the users are already gone, so nothing is counted.
        assertEquals("0 ticket(s) supprimé(s)", p.purge(scan.candidates))
        assertEquals(1, ops.table("/ip/hotspot/cookie").size)
    }
}
