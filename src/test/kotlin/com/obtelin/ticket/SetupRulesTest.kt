/*
 * Unit tests for the pure helpers behind router setup, fresh start and the two doctors, with no
 * router and no Koin. audit() builds a RouterAutoSetup.Audit whose fields are fixed except the
 * Wi-Fi 7 radio list and the checks, which drive score, readiness and the plan. The remaining
 * tests call static helpers with literal tables and compare the exact results: pool arithmetic,
 * gateway choice, device-mode text, Wi-Fi set commands, hotspot review fixes, the fresh-start
 * script and its parsed result, duration and latency parsing, and checkup and speed scores.
 */
package com.obtelin.ticket

import com.obtelin.ticket.data.doctor.Area
import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.doctor.Finding
import com.obtelin.ticket.data.doctor.Health
import com.obtelin.ticket.data.doctor.RouterDoctor
import com.obtelin.ticket.data.setup.FreshStart
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.data.setup.RouterAutoSetup.State
import com.obtelin.ticket.data.setup.RouterAutoSetup.WifiSecurity
import com.obtelin.ticket.data.speed.SpeedDoctor
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SetupRulesTest {
    /**
     * The constructor arguments are positional. Only wifi7 and checks vary, and each state becomes
     * a Check with id "c" plus its index.
     */
    private fun audit(checks: List<State>, wifi7: List<String> = emptyList()) = RouterAutoSetup.Audit(
        "7.16", "hAP", "Shop", null, emptyList(), "ether1", true, false, null, null, emptyList(), emptyList(), wifi7,
        true, "", true, true, emptyList(), true, emptyList(), checks.mapIndexed { i, s -> RouterAutoSetup.Check("c$i", "C", s, "") },
    )

    @Test
    fun `audit score counts OK and INFO, readiness fails on any TODO or BLOCKED`() {
        val a = audit(listOf(State.OK, State.INFO, State.TODO))
        assertEquals(Triple(66, false, 1), Triple(a.score, a.ready, a.todo))
        assertFalse(audit(listOf(State.OK, State.BLOCKED)).ready)
        // With no checks the score is 0 but nothing blocks, so ready is true.
        assertEquals(0 to true, audit(emptyList()).let { it.score to it.ready })
    }

    @Test
    fun `plan follows the options and puts the Wi-Fi last`() {
        val o = RouterAutoSetup.Options(optimize = false, backup = false)
        // With one Wi-Fi 7 radio and optimize and backup off, the plan has ten steps and wifi
        // comes last.
        assertEquals(listOf("identity", "clock", "wan", "dns", "nat", "bridge", "lan", "hotspot", "security", "wifi"),
            RouterAutoSetup.plan(audit(emptyList(), wifi7 = listOf("wifi1")), o).map { it.id })
        // With hotspot off and no Wi-Fi 7 radios, security becomes the last step.
        assertEquals("security", RouterAutoSetup.plan(audit(emptyList()), o.copy(hotspot = false)).last().id)
    }

    @Test
    fun `IP, pool, gateway and device-mode helpers`() {
        // .10 to .254 inclusive is 254 − 10 + 1 = 245 addresses. A reversed range or an octet of
        // 300 gives 0.
        assertEquals(245, RouterAutoSetup.poolSize("10.5.50.10", "10.5.50.254"))
        assertEquals(0, RouterAutoSetup.poolSize("10.5.50.254", "10.5.50.10"))
        assertEquals(0, RouterAutoSetup.poolSize("10.5.50.300", "10.5.50.310"))
        assertFalse(RouterAutoSetup.isValidIp("10.0.0."))
        // The default pool runs from .10 to .254 of the gateway's /24.
        assertEquals("10.5.50.10" to "10.5.50.254", RouterAutoSetup.defaultPool("10.5.50.1"))
        assertEquals("10.5.50.1", FreshStart.pickLanGateway("192.168.88.1", listOf("192.168.88.0/24")))
        assertEquals("10.10.10.1", FreshStart.pickLanGateway("10.5.50.1", listOf("10.5.50.7/24")))
        // The "(stable)" suffix is tolerated, and 7.16.2 maps to enterprise while 7.17 and 8.0 map
        // to advanced.
        assertEquals(listOf("enterprise", "advanced", "advanced"),
            listOf("7.16.2 (stable)", "7.17", "8.0").map { RouterAutoSetup.fullModeName(it) })
        assertEquals("/system/device-mode/update mode=advanced hotspot=yes scheduler=yes fetch=yes",
            RouterAutoSetup.deviceModeCommand("7.18", emptyList()))
        assertEquals(11, RouterDoctor.poolSize("10.0.0.10-10.0.0.19, 10.0.0.30,bad-1"))
    }

    @Test
    fun `Wi-Fi ops change only what differs, security profiles first, and render as escaped set commands`() {
        // wlan1 is a station with no security profile. wlan2 is virtual and already ap-bridge with
        // SSID Cafe, so it needs no change.
        val wireless = listOf(
            mapOf("name" to "wlan1", ".id" to "*1", "security-profile" to "", "mode" to "station"),
            mapOf("name" to "wlan2", ".id" to "*2", "interface-type" to "virtual", "mode" to "ap-bridge", "ssid" to "Cafe"),
        )
        val profiles = listOf(mapOf("name" to "default", ".id" to "*9", "mode" to "none"))
        val wifi = listOf(mapOf("name" to "wifi1", ".id" to "*5", "security.passphrase" to "old", "configuration.ssid" to "Cafe"))
        val ops = RouterAutoSetup.wifiOps(wireless, profiles, wifi, "Cafe", WifiSecurity.WPA, "secret123")
        // Security profiles come first ("default" has mode none). wlan2 is skipped, and wifi1
        // changes because its passphrase is "old".
        assertEquals(listOf("default", "wlan1", "wifi1"), ops.map { it.name })
        // Only the differing parameters are sent: mode and ssid for wlan1.
        assertEquals(mapOf("mode" to "ap-bridge", "ssid" to "Cafe"), ops[1].params)
        // With no legacy interfaces, OPEN security and SSID Cafe already set, the result is empty.
        assertTrue(RouterAutoSetup.wifiOps(emptyList(), profiles, wifi, "Cafe", WifiSecurity.OPEN, "").isEmpty())
        val op = RouterAutoSetup.WifiOp("/interface/wifi/", "*5", "w\"1", mapOf("security.passphrase" to "a\$b"))
        // The path's slashes become a space-separated menu. A quote and a dollar sign inside
        // values are backslash-escaped, and the item is found by name instead of by .id.
        assertEquals("/interface wifi set [find name=\"w\\\"1\"] security.passphrase=\"a\\\$b\"", op.script())
        val task = RouterAutoSetup.wifiTaskScript(listOf("x"))
        // The task first disables the scheduler and finally removes its own "jpc-setup-wifi"
        // entry. Each command is wrapped in :do with on-error.
        assertTrue(task.startsWith("/system scheduler disable") && task.endsWith("/system scheduler remove [find name=\"jpc-setup-wifi\"]"))
        assertContains(task, ":do { x } on-error=")
    }

    @Test
    fun `portal domain needs a dotted name of 3 to 63 characters`() {
        // Surrounding spaces are trimmed and mixed case is accepted. "wifi" has no dot and
        // "-x.zone" starts with a hyphen, so both are rejected.
        assertTrue(RouterAutoSetup.validPortalDomain(" WiFi.Zone "))
        assertFalse(RouterAutoSetup.validPortalDomain("wifi"))
        assertFalse(RouterAutoSetup.validPortalDomain("-x.zone"))
    }

    @Test
    fun `hotspot review moves the server to the LAN bridge, fixes its profile, radios and DHCP`() {
        val r = RouterAutoSetup.reviewHotspot(
            lan = "bridge1", gatewayIp = "10.5.50.1",
            servers = listOf(mapOf(".id" to "*1", "name" to "hs1", "interface" to "ether2", "profile" to "p1", "disabled" to "true")),
            profiles = listOf(mapOf(".id" to "*3", "name" to "p1", "login-by" to "mac,cookie", "hotspot-address" to "10.0.0.1")),
            bridges = listOf(mapOf("name" to "bridge1")),
            bridgePorts = listOf(mapOf(".id" to "*8", "bridge" to "other", "interface" to "wlan2", "dynamic" to "true")),
            addresses = listOf(mapOf("address" to "10.5.50.1/24", "interface" to "bridge1"), mapOf("address" to "192.168.5.1/24", "interface" to "wlan3")),
            radios = listOf(mapOf("name" to "wlan1"), mapOf("name" to "wlan2"), mapOf("name" to "wlan3")),
            dhcpServers = listOf(mapOf(".id" to "*4", "name" to "d1", "interface" to "bridge1", "disabled" to "true")),
        )
        assertEquals(listOf("/ip/hotspot", "/ip/hotspot", "/ip/hotspot/profile", "/interface/bridge/port", "/ip/dhcp-server"),
            r.fixes.map { it.path })
        // The third fix rewrites the profile: it sets html-directory, widens login-by to four
        // methods and moves hotspot-address to the gateway 10.5.50.1.
        assertEquals(mapOf("html-directory" to "hotspot", "login-by" to "http-chap,http-pap,cookie,mac", "hotspot-address" to "10.5.50.1"),
            r.fixes[2].params)
        // Of the three radios, only wlan1 is reported as covered.
        assertEquals(listOf("wlan1"), r.covered)
        assertEquals(2, r.warnings.size)
        // With all inputs empty, the only output is one warning that no hotspot server exists.
        val none = RouterAutoSetup.reviewHotspot(null, null, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        assertEquals(listOf("aucun serveur hotspot"), none.warnings)
    }

    @Test
    fun `fresh start script quotes values, routes PPPoE out, and its result parses back`() {
        // The identity contains a quote and a dollar sign, the timezone is blank, and the PPPoE
        // user has spaces around it.
        val s = FreshStart.script(FreshStart.Plan(identity = "Chez \"Ana\" \$1", timezone = "", wan = FreshStart.Wan.PPPOE,
            pppoeUser = " u ", pppoePassword = "p", lanGateway = "10.5.50.1"))
        assertContains(s, "/system identity set name=\"Chez \\\"Ana\\\" \\\$1\"")
        // With PPPoE, the script's out variable is set to the pppoe-out interface.
        assertContains(s, ":set out \"pppoe-out\"")
        // The PPPoE user is trimmed to "u".
        assertContains(s, "user=\"u\" password=\"p\"")
        // The LAN pool is derived from the gateway as .10–.254.
        assertContains(s, "/ip pool add name=pool-lan ranges=\"10.5.50.10-10.5.50.254\"")
        // A blank timezone leaves no time-zone-name setting in the script.
        assertFalse("time-zone-name" in s)
        // A three-octet lanGateway is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { FreshStart.script(FreshStart.Plan(identity = "", timezone = "", lanGateway = "10.5.50")) }
        // parseDone reads key=value pairs after "# ", separated by ";". "junk", which has no "=",
        // is dropped.
        assertEquals(mapOf("wan" to "ether3", "out" to "pppoe-out", "lan" to "10.5.50.1"),
            FreshStart.parseDone("# wan=ether3;out=pppoe-out;lan=10.5.50.1;junk"))
    }

    @Test
    fun `doctor durations, latencies and checkup score`() {
        // 1w2d3h = 604800 + 172800 + 10800 = 788400 seconds, and 1:02:03 = 3600 + 120 + 3 = 3723.
        // Text that is neither form gives null.
        assertEquals(788400L, RouterDoctor.secs("1w2d3h"))
        assertEquals(3723L, RouterDoctor.secs("1:02:03"))
        assertNull(RouterDoctor.secs("soon"))
        // "500us" rounds down to 0 ms, and blank text gives null.
        assertEquals(listOf(12, 0, null), listOf("12ms", "500us", " ").map { RouterDoctor.ms(it) })
        fun f(h: Health) = Finding("x", Area.SYSTEM, "X", h, "")
        val c = Checkup(listOf(f(Health.BAD), f(Health.BAD), f(Health.WARN), f(Health.INFO)))
        // Two BAD, one WARN and one INFO give a score of 58. The headline counts only the BAD and
        // WARN findings.
        assertEquals(58 to "2 panne(s) · 1 point(s) douteux", c.score to c.headline)
    }

    @Test
    fun `speed rates and limits parse to Mb per s`() {
        // Rates convert to whole Mb/s: 2.5Gbps is 2500, and 10kbps truncates to 0. A null rate
        // stays null.
        assertEquals(listOf(2500, 100, 0, null), listOf("2.5Gbps", "100Mbps", "10kbps", null).map { SpeedDoctor.rateMbps(it) })
        // "512k/2M" yields 2.0 from the 2M part. "0/0", meaning no limit, yields null.
        assertEquals(2.0, SpeedDoctor.maxLimitMbps("512k/2M"))
        assertNull(SpeedDoctor.maxLimitMbps("0/0"))
        val bad = SpeedDoctor.Finding("cpu", SpeedDoctor.Level.BAD, "", "")
        // Four BAD findings bring the speed score down to 0.
        assertEquals(0, SpeedDoctor.Report("", 0, 1, null, null, "", List(4) { bad }).score)
    }
}
