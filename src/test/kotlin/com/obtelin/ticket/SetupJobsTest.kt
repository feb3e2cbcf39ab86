/*
 * Runs router setup, fresh start, the router doctor and the speed doctor end to end against a
 * RouterStub built from stubs/router/seed.json, with some tables replaced or added in each test.
 * router() starts the stub and stores it so stop() can close it after the test. It then returns a
 * Koin graph with a paid session and one saved router, r1, that points at the stub's API and REST
 * ports. Some tests feed shell lines through session() and check the printed text, while others
 * call RouterDoctor or SpeedDoctor directly under runBlocking. rows() then reads the stub's tables
 * back to check what was written, so it only works after router() has run in the same test.
 */
package com.obtelin.ticket

import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.data.doctor.Area
import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.doctor.Finding
import com.obtelin.ticket.data.doctor.Fix
import com.obtelin.ticket.data.doctor.FixState
import com.obtelin.ticket.data.doctor.Health
import com.obtelin.ticket.data.doctor.RouterDoctor
import com.obtelin.ticket.data.doctor.enableNatRules
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.speed.SpeedDoctor
import com.obtelin.ticket.domain.model.RouterConfig
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.Koin
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SetupJobsTest {
    /**
     * Set by router(); stop() closes it after each test, and rows() throws if it is still null.
     */
    private var stub: RouterStub? = null

    @AfterEach fun stop() { stub?.close() }

    /** The app on the router stand-in, its seed tables replaced or added by [tables]. */
    private fun router(vararg tables: Pair<String, List<Map<String, String>>>): Koin {
        // The seed is read relative to the working directory, so the tests expect to run from the
        // project root.
        val seed = Json.parseToJsonElement(File("stubs/router/seed.json").readText()).jsonObject
        // Map plus keeps seed tables and overwrites any with the same path, so passing "/ping" to
        // emptyList() replaces the seeded rows rather than adding to them.
        val t = seed.getValue("tables").jsonObject + tables.associate { (path, rows) ->
            path to JsonArray(rows.map { r -> JsonObject(r.mapValues { JsonPrimitive(it.value) }) })
        }
        // Every cell becomes a JSON string primitive, so numbers and booleans reach the stub as
        // text such as "false" and "9".
        val s = RouterStub(JsonObject(seed + ("tables" to JsonObject(t))).toString()).start().also { stub = it }
        // testKoin() clears preferences and uses an in-memory SQLite database, and paid() makes
        // the subscription active with no router cap, so saving r1 is accepted.
        return testKoin().paid().also {
            it.get<RouterRepository>().saveRouter(RouterConfig(id = "r1", name = "Shop", host = "127.0.0.1",
                port = s.apiPort, webPort = s.restPort, username = "admin", password = "stubpass"))
        }
    }

    private fun rows(path: String) = stub!!.rows(path)

    private val lan = arrayOf(
        "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1", "status" to "bound", "gateway" to "192.168.88.1", "disabled" to "false")),
        "/interface/bridge" to listOf(mapOf("name" to "bridge", "auto-mac" to "true", "mac-address" to "48:A9:8A:00:00:02")),
        "/interface/bridge/port" to listOf(mapOf("bridge" to "bridge", "interface" to "ether2")),
        "/ip/address" to listOf(mapOf("address" to "10.5.50.1/24", "interface" to "bridge"),
            mapOf("address" to "192.168.88.5/24", "interface" to "ether1", "dynamic" to "true")),
    )

    @Test
    fun `F1 router auto setup - audit, plan, pin the bridge MAC, portal domain, apply`() {
        // The bogus=1 plan line checks that an unknown option prints an error and the session
        // still runs the lines after it.
        val out = router(*lan).session(
            "setup audit\nsetup plan optimize=false backup=false bogus=1\nsetup plan optimize=false backup=false\n" +
                "setup pin-mac\nsetup portal domain=Wifi.Zone\n" +
                "setup apply identity=Kiosk configureWifi=false hotspot=false backup=false optimize=false\n",
        )
        assertContains(out, "Shop · RouterOS 7.16.2 · hAP ax2")
        assertContains(out, "OK lan: bridge · 10.5.50.1/24 · 1 port(s) : ether2")
        assertContains(out, "error: unknown option bogus")
        assertContains(out, "nat: Partage Internet (NAT)\nbridge: Pont local et ports")
        assertContains(out, "MAC du pont figée (48:A9:8A:00:00:02)")
        // pin-mac turns the bridge's auto-mac off, and the MAC printed is the one already in the
        // table.
        assertEquals("false", rows("/interface/bridge").single()["auto-mac"])
        // The portal domain is stored in lower case: "Wifi.Zone" becomes "wifi.zone".
        assertEquals("wifi.zone", rows("/ip/hotspot/profile").single()["dns-name"])
        assertContains(out, "✓ Nom du routeur — Kiosk")
        assertEquals("Kiosk", rows("/system/identity").single()["name"])
        // With nat in the plan, apply leaves a masquerade rule whose out-interface is ether1, the
        // interface of the DHCP client.
        assertTrue(rows("/ip/firewall/nat").any { it["action"] == "masquerade" && it["out-interface"] == "ether1" })
    }

    @Test
    fun `F2 fresh start - gateway pick, reset script, Internet port, port of this PC`() {
        val out = router(*lan,
            "/ip/arp" to listOf(mapOf("address" to "10.5.50.20", "mac-address" to "AA:BB:CC:00:00:01", "interface" to "bridge")),
            "/interface/bridge/host" to listOf(mapOf("mac-address" to "aa:bb:cc:00:00:01", "on-interface" to "ether2")),
        ).session("fresh gateway wanted=192.168.88.1\nfresh script lanGateway=10.5.50.1 identity=Kiosk\n" +
            "fresh internet-port\nfresh pc-port ip=10.5.50.20\n")
        assertContains(out, "> 10.5.50.1\n")
        assertContains(out, "/system identity set name=\"Kiosk\"")
        assertContains(out, "run-after-reset=\"jpc-fresh.rsc\"")
        assertContains(out, "ether1: client Internet directement sur ether1")
        assertContains(out, "> ether2\n")
    }

    @Test
    fun `F3 router doctor - examine, repair a chosen finding, ping`() {
        // The only DHCP server is disabled, which yields finding dhcp-dhcp1. The test also expects
        // a BAD nat finding from the seed and lan tables.
        val out = router(*lan, "/ip/dhcp-server" to listOf(mapOf("name" to "dhcp1", "interface" to "bridge", "disabled" to "true")))
            .session("doctor examine\ndoctor repair ids=dhcp-dhcp1\ndoctor ping address=192.0.2.1\n")
        assertContains(out, "BAD dhcp-dhcp1: Serveur DHCP dhcp1 — Désactivé")
        assertContains(out, "BAD nat: Partage de la connexion (NAT)")
        // repair reports each fix as "DONE label: detail" and then lists the ids that are healed.
        assertContains(out, "DONE Réactiver le serveur DHCP: dhcp1 réactivé\nhealed: dhcp-dhcp1")
        assertEquals("false", rows("/ip/dhcp-server").single()["disabled"])
        // The ping summary comes from the stub's answer to /ping for 192.0.2.1.
        assertContains(out, "3/3 received · 0 % loss · 12 ms")
    }

    @Test
    fun `F4 speed doctor - diagnose, measure, fix a finding, open full band`() {
        // A simple queue caps the LAN at 20M/20M, and the hotspot profile carries a rate-limit, so
        // both speed caps are present.
        val out = router(*lan, "/queue/simple" to listOf(mapOf("name" to "all", "target" to "10.5.50.0/24", "max-limit" to "20M/20M")),
            "/ip/hotspot/profile" to listOf(mapOf("name" to "hsprof1", "rate-limit" to "10M/10M 20M/20M")))
            .session("speed diagnose\nspeed measure\nspeed fix id=queue:*1\nspeed open-band\n")
        assertContains(out, "hAP ax2 · cpu 3 % × 1 · WAN ether1 1Gbps · 20.0 Mb/s")
        assertContains(out, "BAD queue:*1: File « all » plafonne à 20 Mb/s")
        assertContains(out, "> 20.0 Mb/s\n")
        // Fixing queue:*1 disables the queue instead of deleting it, because the single row is
        // still there.
        assertEquals("true", rows("/queue/simple").single()["disabled"])
        assertContains(out, "> 1 fixed\n")
        // open-band leaves the profile's rate-limit as an empty string.
        assertEquals("", rows("/ip/hotspot/profile").single()["rate-limit"])
    }

    @Test
    fun `doctor findings on a router cut off from Internet point at their cause`() {
        val c = runBlocking {
            // An empty /ping table means no replies. The clock is set in 2019 and the WAN DHCP
            // client is still searching. Pool p has 10 addresses and 9 bound leases.
            router("/ping" to emptyList(), "/system/clock" to listOf(mapOf("date" to "jan/01/2019", "time-zone-name" to "UTC")),
                "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1", "status" to "searching", "disabled" to "false")),
                "/ip/dhcp-server" to listOf(mapOf("name" to "d1", "interface" to "bridge", "address-pool" to "p")),
                "/ip/pool" to listOf(mapOf("name" to "p", "ranges" to "10.0.0.1-10.0.0.10")),
                "/ip/dhcp-server/lease" to List(9) { mapOf("server" to "d1", "status" to "bound") },
            ).get<RouterDoctor>().examine()
        }
        val byId = c.findings.associateBy { it.id }
        // The DHCP client is the root finding (causedBy null), and the internet finding points
        // back at it.
        assertEquals(Health.BAD to null, byId.getValue("dhcpc-ether1").let { it.health to it.causedBy })
        assertEquals("dhcpc-ether1", byId.getValue("internet").causedBy)
        assertFalse("dns" in byId, "no DNS finding when the outage is already explained")
        assertEquals(Health.BAD, byId.getValue("clock").health)
        val pool = byId.getValue("dhcp-d1")
        // 9 of 10 pool addresses are in use, which gives a WARN that can only be fixed with
        // assistance, not automatically.
        assertTrue(pool.health == Health.WARN && pool.assistedFixable && !pool.autoFixable)
    }

    @Test
    fun `doctor repairs DNS first and Internet last, skips consequences and goes on after a failure, a refused rule fails its fix`() {
        val ran = mutableListOf<String>()
        // Each finding is BAD. Its fix records its id in ran, then either throws "refused" or
        // returns "ok".
        fun f(id: String, area: Area, cause: String? = null, fail: Boolean = false) = Finding(id, area, id, Health.BAD, "",
            Fix(id) { ran += id; if (fail) error("refused"); "ok" }, cause)
        val before = Checkup(listOf(f("wan", Area.INTERNET), f("clock", Area.SYSTEM, fail = true), f("dns", Area.DNS),
            f("ping", Area.INTERNET, cause = "wan")))
        val steps = mutableListOf<List<FixState>>()
        val doctor = router().get<RouterDoctor>()
        val r = runBlocking { doctor.repair(before) { s -> steps += s.map { it.state } } }
        // DNS runs first, the SYSTEM clock next and the INTERNET wan last. ping is skipped because
        // it is caused by wan.
        assertEquals(listOf("dns", "clock", "wan"), ran)
        // The clock failure is recorded as FAILED and wan still runs after it.
        assertEquals(listOf(FixState.DONE, FixState.FAILED, FixState.DONE), r.steps.map { it.state })
        assertEquals("refused", r.steps[1].detail)
        // The first progress callback lists the three fixes that will run, all PENDING; the
        // skipped ping is not among them.
        assertEquals(List(3) { FixState.PENDING }, steps.first())
        // Enabling a NAT rule id (*9) that the stub does not hold must throw.
        assertFails { runBlocking { doctor.enableNatRules(listOf(mapOf(".id" to "*9"))) } }
    }

    @Test
    fun `speed findings on a 100 Mb half-duplex port without FastTrack, open band leaves FastTrack out`() {
        // The hotspot table is emptied. The board is a hAP lite at 90 % CPU, ether1 links at
        // 100Mbps half duplex, and the fetch reports 9766 downloaded in 2.5 s.
        val koin = router("/ip/hotspot" to emptyList(), "/system/resource" to listOf(mapOf("board-name" to "hAP lite", "cpu-load" to "90")),
            "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1", "status" to "bound")),
            "/interface/ethernet/monitor" to listOf(mapOf("name" to "ether1", "rate" to "100Mbps", "full-duplex" to "false")),
            "/tool/fetch" to listOf(mapOf("status" to "finished", "downloaded" to "9766", "duration" to "00:00:02.5")))
        val doctor = koin.get<SpeedDoctor>()
        val r = runBlocking { doctor.diagnose() }
        // 32.0 matches 9766 × 1024 × 8 bits over 2.5 s ≈ 32.0 million bits per second.
        assertEquals(32.0, r.measuredMbps!!, 0.01)
        val byId = r.findings.associateBy { it.id }
        assertEquals(SpeedDoctor.Level.BAD, byId.getValue("duplex").level)
        // A 100 Mb link gives a WARN with no fix label, while the half duplex gives a BAD.
        assertEquals(SpeedDoctor.Level.WARN to null, byId.getValue("link").let { it.level to it.fixLabel })
        assertEquals(SpeedDoctor.Level.BAD, byId.getValue("cpu").level)
        assertEquals(SpeedDoctor.Level.BAD, r.findings.last().level)
        // A FastTrack finding is not a band fix, so openFullBand must not add a
        // fasttrack-connection rule.
        assertFalse(doctor.isBandFix(byId.getValue("fasttrack")))
        runBlocking { doctor.openFullBand(r) }
        assertTrue(rows("/ip/firewall/filter").none { it["action"] == "fasttrack-connection" })
    }
}
