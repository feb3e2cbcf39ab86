/*
 * Checks the router services' rule helpers by giving them fixed inputs and comparing exact
 * outputs. The helpers cover WireGuard keys and config, interface sides, site-filter and FUP
 * encoding, ip-binding forms, PPPoE expiry, account specs, temporary-access schedules, traffic
 * accounting and the network map. Services that talk to the router get a MemoryOps. It keeps each
 * path's rows as mutable maps, so a test can read back what a service wrote, or confirm that a
 * refused call wrote nothing. Suspending calls run under runBlocking, and each test builds its own
 * MemoryOps, so tests share no state.
 */
package com.obtelin.ticket.services

import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.accounts.AccountKind
import com.obtelin.ticket.data.accounts.AccountService
import com.obtelin.ticket.data.accounts.AccountSpec
import com.obtelin.ticket.data.accounts.DeviceMode
import com.obtelin.ticket.data.conso.ConsoSettings
import com.obtelin.ticket.data.conso.Consumption
import com.obtelin.ticket.data.devices.NetworkMapKit
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.security.NetSides
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.data.security.X25519
import com.obtelin.ticket.data.security.ensureLists
import com.obtelin.ticket.data.security.sides
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Test
import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Router tables in memory, for the rules that read and write through RouterOps. */
class MemoryOps(vararg seed: Pair<String, List<Map<String, String>>>) : RouterOps {
    /**
     * Seeded rows get ids "*s0", "*s1" and so on, by position within their table. Rows added later
     * get "*1", "*2", so the two id ranges never collide. If a path is seeded twice, associate
     * keeps only the last list.
     */
    val tables = seed.associate { (p, rows) -> p to rows.mapIndexed { i, r -> r + (".id" to "*s$i") }.toMutableList() }.toMutableMap()
    /**
     * Counter shared by all tables for ids given by add. It is pre-incremented, so the first added
     * row is "*1".
     */
    private var next = 0
    /**
     * Any path that is read or written gets an empty table as a side effect. This is why later
     * checks use isNullOrEmpty, or test that every table is empty, rather than that none exist.
     */
    private fun t(path: String) = tables.getOrPut(path) { mutableListOf() }
    /**
     * Filters are ignored, so callers get every row of the path. toList hands back a snapshot, so
     * changing the table later does not change a list already returned.
     */
    override suspend fun list(path: String, filters: Map<String, String>) = Result.success(t(path).toList())
    override suspend fun add(path: String, params: Map<String, String>): Result<Unit> { t(path) += params + (".id" to "*${++next}"); return Result.success(Unit) }
    override suspend fun set(path: String, id: String, params: Map<String, String>): Result<Unit> {
        // Merges params into each row whose id matches, and later keys win. An unknown id leaves
        // the table unchanged and still reports success.
        t(path).replaceAll { if (it[".id"] == id) it + params else it }; return Result.success(Unit)
    }
    override suspend fun remove(path: String, id: String): Result<Unit> { t(path).removeAll { it[".id"] == id }; return Result.success(Unit) }
    /**
     * run and call record nothing, so a test cannot see commands sent through them.
     */
    override suspend fun run(path: String, params: Map<String, String>) = Result.success(Unit)
    override suspend fun call(path: String, params: Map<String, String>) = Result.success(emptyList<Map<String, String>>())
}

/**
 * Each test pins one service rule with literal expected values, so changing a format, message text
 * or rounding in a service breaks the matching assertion here.
 */
class ServicesRulesTest {
    @Test
    fun `WireGuard keys are raw X25519 keys in base64 and the client config carries them`() {
        val (priv, pub) = X25519.keyPair()
        val raw = Base64.getDecoder().decode(priv)
        // A WireGuard private key is exactly 32 raw bytes once base64 is removed.
        assertEquals(32, raw.size)
        // public = private × base point 9, read back as a little-endian u-coordinate
        val agree = KeyAgreement.getInstance("X25519")
        // Java clamps the raw scalar as X25519 requires, so this agreement reproduces the public
        // key the same way WireGuard derives it.
        agree.init(KeyFactory.getInstance("XDH").generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, raw)))
        agree.doPhase(KeyFactory.getInstance("XDH").generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true)
        assertEquals(pub, Base64.getEncoder().encodeToString(agree.generateSecret()))

        // Arguments in order are client private key, client address, DNS server, server public
        // key, endpoint and allowed IPs. The expected text also carries PersistentKeepalive = 25,
        // which is not passed in.
        val conf = VpnService.wgConfig(priv, "10.77.0.2/32", "10.77.0.1", "SRV=", "vpn.example:13231", "0.0.0.0/0")
        assertContains(conf, "[Interface]\nPrivateKey = $priv\nAddress = 10.77.0.2/32\nDNS = 10.77.0.1\n\n[Peer]\nPublicKey = SRV=\n")
        assertContains(conf, "Endpoint = vpn.example:13231\nAllowedIPs = 0.0.0.0/0\nPersistentKeepalive = 25\n")
        // Worked example: 1 h + 2 min + 3 s = 3600 + 120 + 3 = 3723. The next line uses the unit
        // form, 1 w + 2 d + 5 s = 604800 + 172800 + 5 = 777605. A blank string gives null rather
        // than zero.
        assertEquals(3723L, VpnService.handshakeSeconds("1:02:03"))
        assertEquals(777_605L, VpnService.handshakeSeconds("1w2d5s"))
        assertNull(VpnService.handshakeSeconds(" "))
        assertTrue(VpnService.cgnatIp("100.127.0.1") && !VpnService.cgnatIp("100.128.0.1") && !VpnService.cgnatIp("10.64.0.1"))

        // With no public address known, the client is refused before its peer reaches the router.
        val ops = MemoryOps("/interface/wireguard" to listOf(mapOf("name" to "jpc-vpn")),
            "/ip/address" to listOf(mapOf("address" to "10.77.0.1/24", "interface" to "jpc-vpn")))
        // The tables hold a WireGuard interface and its address but nothing that yields a public
        // address. addWgPeer therefore returns a failed Result, and its message must contain the
        // French phrase.
        assertContains(runBlocking { VpnService(ops).addWgPeer("Ana", fullTunnel = false) }.exceptionOrNull()!!.message!!, "adresse publique")
        // Refusing before any write means no peer row, and not even an empty peers table, is left
        // behind.
        assertTrue(ops.tables["/interface/wireguard/peers"].isNullOrEmpty())
    }

    /**
     * ether1 is WAN by list membership, while the disabled ether9 member is ignored. lte1 is WAN
     * because it is taken from the active default route's immediate-gw after the '%'. bridge is
     * LAN by list.
     */
    @Test
    fun `sides finds WAN and LAN from the router's config and ensureLists syncs only the jpc lists`() = runBlocking {
        val ops = MemoryOps(
            "/interface/list/member" to listOf(
                mapOf("list" to "WAN", "interface" to "ether1"), mapOf("list" to "WAN", "interface" to "ether9", "disabled" to "true"),
                mapOf("list" to "LAN", "interface" to "bridge"), mapOf("list" to "jpc-lan", "interface" to "ether1"),
            ),
            "/ip/route" to listOf(mapOf("dst-address" to "0.0.0.0/0", "active" to "true", "immediate-gw" to "10.0.0.1%lte1")),
            "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
            "/ip/hotspot" to listOf(mapOf("interface" to "lte1")),
        )
        val s = ops.sides()
        assertEquals(NetSides(listOf("ether1", "lte1"), listOf("bridge"), "jpc-wan", "jpc-lan", listOf("lte1")), s)
        // ensureLists creates the missing jpc lists in WAN-then-LAN order. It drops the stale
        // ether1 member from jpc-lan, because ether1 is on the WAN side, and adds the WAN and LAN
        // interfaces found by sides.
        ops.ensureLists(s)
        assertEquals(listOf("jpc-wan", "jpc-lan"), ops.tables.getValue("/interface/list").map { it["name"] })
        val jpc = ops.tables.getValue("/interface/list/member").filter { it["list"]!!.startsWith("jpc") }
        // Only jpc lists are checked, so the router's own WAN and LAN members may stay as they
        // were.
        assertEquals(setOf("jpc-wan" to "ether1", "jpc-wan" to "lte1", "jpc-lan" to "bridge"), jpc.map { it["list"] to it["interface"] }.toSet())
    }

    @Test
    fun `site filter rules survive encode and decode, junk is dropped, a bad rate writes nothing`() = runBlocking {
        val rules = listOf(SiteFilter.Rule("youtube", SiteFilter.Action.SLOW, "1.5M", "*"), SiteFilter.Rule("tiktok", SiteFilter.Action.BLOCK, scope = "jpc-plan-x"))
        // Encode then decode must return equal rules, including the rate and the scope.
        assertEquals(rules, SiteFilter.decode(SiteFilter.encode(rules)))
        // Of the four lines, only the netflix one survives decoding.
        assertEquals(listOf(SiteFilter.Rule("netflix", SiteFilter.Action.BLOCK)), SiteFilter.decode("nope|BLOCK||*\nyoutube|DROP||*\nyoutube|SLOW|1M\nnetflix|BLOCK||"))
        // A rate is digits with an optional unit letter. A decimal comma and an empty string are
        // both refused.
        assertTrue(SiteFilter.validRate("512k") && !SiteFilter.validRate("1,5M") && !SiteFilter.validRate(""))
        val ops = MemoryOps()
        // The rate "vite" is rejected before save writes anything.
        assertFailsWith<IllegalArgumentException> { SiteFilter(ops).save(listOf(SiteFilter.Rule("youtube", SiteFilter.Action.SLOW, "vite"))) }
        // Checks every table, including any that MemoryOps created empty on a read.
        assertTrue(ops.tables.values.all { it.isEmpty() })
    }

    @Test
    fun `FUP thresholds parse from GB and land in the scheduler script`() {
        // Worked example: 50 × 1024³ = 53,687,091,200 bytes. The next line shows that input is
        // trimmed and that a decimal comma is accepted: 1.5 × 1024³ = 1,610,612,736.
        assertEquals(53_687_091_200L, FupService.parseGb("50"))
        assertEquals(1_610_612_736L, FupService.parseGb(" 1,5 "))
        // Zero, negative and non-numeric inputs all give null, so a threshold is always positive.
        assertTrue(listOf("0", "-2", "beaucoup").all { FupService.parseGb(it) == null })
        assertTrue(FupService.validRate("512k") && !FupService.validRate("512 k"))
        // The script embeds the rules as an array literal with quoted plan names, byte counts and
        // ';' separators, in the order given.
        assertContains(FupService.script(listOf(FupService.Rule("Gold", 53_687_091_200L), FupService.Rule("Bronze", 1L))), "{\"Gold\"=53687091200;\"Bronze\"=1}")
    }

    @Test
    fun `ip-binding form is normalised and refused with a reason`() {
        // MAC dashes become colons in upper case, type defaults to bypassed, an empty server
        // becomes "all", and double quotes in the comment become single quotes.
        val ok = IpBindingRules.params(IpBindingRules.Draft(mac = "aa-bb-cc-dd-ee-0f", comment = "Salon \"2\"", server = "")).getOrThrow()
        assertEquals(mapOf("mac-address" to "AA:BB:CC:DD:EE:0F", "type" to "bypassed", "server" to "all", "comment" to "Salon '2'"), ok)
        fun why(d: IpBindingRules.Draft) = IpBindingRules.params(d).exceptionOrNull()?.message
        assertEquals("Indiquez une adresse MAC ou une adresse IP.", why(IpBindingRules.Draft()))
        assertEquals("Adresse MAC invalide (ex. AA:BB:CC:DD:EE:FF).", why(IpBindingRules.Draft(mac = "aa:bb:cc:dd:ee")))
        assertEquals("Adresse IP invalide.", why(IpBindingRules.Draft(address = "10.0.0.256")))
        // Twelve bare hex digits pass as a MAC, so the refusal here comes from the translation
        // address, which needs a source IP.
        assertEquals("La traduction d'adresse exige une adresse IP source.", why(IpBindingRules.Draft(mac = "aabbccddeeff", toAddress = "10.0.0.2")))
    }

    @Test
    fun `PPPoE expiry lives in the comment and is replaced or dropped`() {
        // The leading space is trimmed and the old exp: tag is replaced. A null expiry removes the
        // tag, which can leave an empty comment.
        assertEquals("Ana exp:2026-02-01", PppoeService.withExpiry(" Ana exp:2025-01-01", "2026-02-01"))
        assertEquals("", PppoeService.withExpiry("exp:2025-01-01", null))
        val s = PppoeService.Subscriber("*1", "ana", "default", false, "Ana exp:2025-01-01", "", "")
        // The comment splits into its exp: date and the rest as the label.
        assertEquals("2025-01-01" to "Ana", s.expiry to s.label)
    }

    @Test
    fun `an account spec is written to its profile and read back, and validate refuses bad input`() {
        val spec = AccountSpec("ana", "pw", AccountKind.PARTNER, "Gold", until = "2026-05-01", rate = "2M/4M", devices = 2,
            deviceMode = DeviceMode.LIST, macs = listOf("AA:BB:CC:DD:EE:01"), uptimeMinutes = 90, dataMb = 500, fupGb = 2.5,
            monthlyReset = true, blocked = setOf("tiktok", "youtube"))
        // decode rebuilds the whole spec from the name, password, encoded profile data, device
        // script and rate, so each field must survive one of these paths.
        assertEquals(spec, AccountService.decode("ana", "pw", AccountService.encode(spec), AccountService.deviceScript(spec), "2M/4M"))
        val svc = AccountService(MemoryOps())
        // taken holds the names already in use, and a name found there gives the "existe déjà"
        // message.
        fun why(s: AccountSpec, taken: List<String> = emptyList()) = assertFailsWith<IllegalArgumentException> { svc.validate(s, null, taken) }.message
        assertEquals("« ana » existe déjà", why(spec, listOf("ana")))
        assertContains(why(spec.copy(name = "a b"))!!, "identifiant invalide")
        // LIST device mode with no MACs is refused.
        assertContains(why(spec.copy(macs = emptyList()))!!, "adresse MAC")
        assertContains(why(spec.copy(plan = ""))!!, "forfait de base")
        // An empty FUP rate is refused while fupGb is set.
        assertContains(why(spec.copy(fupRate = ""))!!, "FUP")
        // 30 February does not exist, so the end date is refused.
        assertContains(why(spec.copy(until = "2026-02-30"))!!, "date de fin invalide")
        // A lifetime account is accepted with no base plan.
        svc.validate(spec.copy(plan = "", lifetime = true), null, emptyList())
    }

    @Test
    fun `temporary access closes at the router's time plus the minutes, in the router's date style`() {
        // Worked example: 23:30 on dec/31/2025 plus 60 minutes crosses the year to jan/01/2026 at
        // 00:30:00. The result keeps the router's month-name date style.
        val v6 = TempAccess.schedulerParams(7, "dec/31/2025", "23:30:00", 60)!!
        assertEquals(listOf("jan/01/2026", "00:30:00", "jpc-temp-dev-7"), listOf(v6["start-date"], v6["start-time"], v6["name"]))
        // ISO input keeps ISO output. 2026 is not a leap year, so 28 February plus one day is 1
        // March, and seconds are added to "22:05".
        val iso = TempAccess.schedulerParams(7, "2026-02-28", "22:05", 24 * 60)!!
        assertEquals("2026-03-01" to "22:05:00", iso["start-date"] to iso["start-time"])
        // An unreadable month gives null rather than a guessed date.
        assertNull(TempAccess.schedulerParams(7, "xyz/01/2026", "10:00:00", 5))
        // schedulerName and deviceIdOf round-trip the device id, and a name that is not numeric
        // gives null.
        assertEquals(7, TempAccess.deviceIdOf(TempAccess.schedulerName(7)))
        assertNull(TempAccess.deviceIdOf("jpc-temp-dev-x"))
    }

    @Test
    fun `consumption counts rises, spreads them over days, survives reboots and re-ingest, and reports the cycle`() {
        val buf = "2026-03-01 22:00:00|up=1h|i:ether1=1000/0|p:Gold=100\n" +
            "2026-03-02 02:00:00|up=5h|i:ether1=5000/0|p:Gold=50\n" +
            "2026-03-02 03:00:00|up=10m|i:ether1=300/0\njunk|up=1h\n"
        // Worked example: the 1000→5000 rise spans 22:00–02:00, giving 2000 on each day. At 03:00
        // uptime fell to 10m, so 300 is counted as a fresh rise, making 2000 + 300 = 2300 on 2
        // March. The junk line is skipped.
        val h = Consumption.ingest(Consumption.decode(null), Consumption.parseBuffer(buf))
        assertEquals(mapOf(LocalDate(2026, 3, 1) to 2000L, LocalDate(2026, 3, 2) to 2300L), h.days.mapValues { it.value["i:ether1:rx"] })
        assertEquals(h, Consumption.decode(Consumption.encode(h)))
        // Ingesting the same buffer again changes nothing, so re-reading the router's buffer is
        // not double-counted.
        assertEquals(h, Consumption.ingest(h, Consumption.parseBuffer(buf)))
        val r = Consumption.report(h, listOf("ether1"), LocalDate(2026, 3, 2), ConsoSettings(quotaGb = 1.0, cycleDay = 1))
        // The projection is the 4300-byte cycle total over 2 days, which is 2150 a day, times the
        // 31 days of a cycle starting 1 March.
        assertEquals(listOf(2300L, 2000L, 4300L, 2L, 2150L * 31), listOf(r.today, r.yesterday, r.cycleTotal, r.daysElapsed.toLong(), r.projection))
        // On 2 March the cycle day 15 has not yet come, so the cycle started on 15 February.
        assertEquals(LocalDate(2026, 2, 15), Consumption.cycleStartFor(LocalDate(2026, 3, 2), 15))
        assertEquals("jour;total_internet_octets;if_ether1_octets\n2026-03-01;2000;2000\n2026-03-02;2300;2300\n", Consumption.csv(h, emptyList()))
    }

    @Test
    fun `network map places each device on its port with the best name`() {
        val map = NetworkMapKit.build(
            identity = "hq", board = "hAP", wan = setOf("ether1"),
            interfaces = listOf(
                mapOf("name" to "ether1", "type" to "ether", "mac-address" to "00:00:00:00:00:01"), mapOf("name" to "ether2", "type" to "ether", "running" to "true"),
                mapOf("name" to "ether10", "type" to "ether"), mapOf("name" to "wlan1", "type" to "wlan"), mapOf("name" to "bridge", "type" to "bridge"),
            ),
            bridgeHosts = listOf(mapOf("mac-address" to "aa-aa-aa-aa-aa-01", "on-interface" to "ether2"), mapOf("mac-address" to "02:00:00:00:00:09", "on-interface" to "bridge")),
            wireless = listOf(mapOf("mac-address" to "BB:BB:BB:BB:BB:02", "interface" to "wlan1")),
            leases = listOf(
                mapOf("mac-address" to "AA:AA:AA:AA:AA:01", "comment" to "jpc-tag", "host-name" to "phone", "address" to "10.0.0.5"),
                mapOf("mac-address" to "BB:BB:BB:BB:BB:02", "comment" to "Salon"),
            ),
            arp = listOf(mapOf("mac-address" to "AA:AA:AA:AA:AA:01", "status" to "reachable", "interface" to "bridge", "address" to "10.0.0.9")),
            neighbors = listOf(mapOf("mac-address" to "CC:CC:CC:CC:CC:03", "interface" to "ether10,bridge", "identity" to "ap", "platform" to "MikroTik")),
        )
        // The WAN port ether1 and the bridge get no port, and the rest keep their interface order.
        assertEquals(listOf("ether2", "ether10", "wlan1"), map.ports.map { it.name })
        val phone = map.devices.single { it.port == "ether2" }
        // The lower-case dashed MAC in the bridge hosts matches the lease's upper-case one. The
        // host name wins over the jpc-tag comment, the IP comes from the lease rather than ARP,
        // and the reachable ARP status makes the device online.
        assertEquals(listOf("phone", "10.0.0.5", "true"), listOf(phone.label, phone.ip, phone.online.toString()))
        // With no host name, the lease comment is the label, and a wireless registration marks the
        // device as Wi-Fi.
        assertEquals("Salon" to true, map.devices.single { it.port == "wlan1" }.let { it.label to it.wifi })
        // The neighbor's interface "ether10,bridge" places it on ether10, and a neighbor entry is
        // marked as equipment.
        assertTrue(map.devices.single { it.port == "ether10" }.equipment)
        // Search trims the query and ignores case.
        assertEquals(listOf("Salon"), NetworkMapKit.search(map, " SAL").map { it.label })
    }
}
