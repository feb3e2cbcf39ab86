/*
 * Tests the router clients and mappers directly instead of through the shell. It covers the binary
 * API session, the REST client, endpoint racing with its cache, the smart client's transport
 * choice, and the pure functions that merge devices, read ping rows, pick hotspot servers, build
 * field maps and parse provisioning scripts. `MapCache` keeps the route cache in a map the test
 * can read, so a test can check which host and transport a client recorded. Each network test
 * starts its own `RouterStub` from the shared seed and closes it at the end.
 */
package com.obtelin.ticket.routeros

import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.data.routeros.RouteCache
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.RouterOsTrapException
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.data.routeros.WireGuardProvision
import com.obtelin.ticket.data.routeros.hotspotTicketFields
import com.obtelin.ticket.data.routeros.hotspotUserProfileFields
import com.obtelin.ticket.data.routeros.mapHotspotServers
import com.obtelin.ticket.data.routeros.mergeNetDevices
import com.obtelin.ticket.data.routeros.parsePingRows
import com.obtelin.ticket.data.routeros.parseWireGuardProvision
import com.obtelin.ticket.data.routeros.sanitizeProvisionScript
import com.obtelin.ticket.data.routeros.splitHostAndPort
import com.obtelin.ticket.domain.model.DeviceType
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.platform.openSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Keys are whatever the clients write. The tests read rt_host_r and rt_transport_r, which end in
 * the router id.
 */
class MapCache(val m: MutableMap<String, String> = HashMap()) : RouteCache {
    override fun get(key: String) = m[key]
    override fun put(key: String, value: String) { m[key] = value }
}

class RouterRulesTest {
    /**
     * Router id r is the suffix of the cache keys checked below.
     */
    private val shop = RouterConfig(id = "r", name = "Shop", host = "127.0.0.1", username = "admin", password = "stubpass")

    @Test
    fun `API words of every length form go out and come back whole, a trap is read through to its done`() {
        RouterStub(seed).start().use { stub ->
            val s = RouterOsApiClient.Session(openSocket("127.0.0.1", stub.apiPort, 2000, 10000, false))
            s.login("admin", "stubpass")
            // Each pair of lengths sits on either side of a point where the API length prefix
            // grows by a byte (0x7F/0x80, 0x3FFF/0x4000, 0x1FFFFF/0x200000), and the last length
            // is one past. The name is six characters shorter, the length of "=name=", so the
            // whole word is exactly that length; for example, 0x80 = 128 gives a 122-character
            // name.
            for (length in listOf(0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0x200001)) {
                val name = "x".repeat(length - "=name=".length)
                s.talk(listOf("/system/identity/set", "=name=$name"))
                assertEquals(name, s.talk(listOf("/system/identity/print")).single()["name"], "word of $length bytes")
            }
            // The trap's message is surfaced as the exception message, and the reply is read to
            // its end, so the next query on the same session still works.
            assertEquals("no such item", assertFailsWith<RouterOsTrapException> { s.talk(listOf("/ip/hotspot/user/remove", "=.id=*99")) }.message)
            // A ?password query word filters the rows down to guest1.
            assertEquals(listOf("guest1"), s.talk(listOf("/ip/hotspot/user/print", "?password=1111")).map { it["name"] })
        }
    }

    @Test
    fun `over REST a command answers its rows, removing an unknown id and a wrong password fail`() {
        RouterStub(seed).start().use { stub ->
            val rest = RouterOsClient().apply { connect(shop.copy(port = stub.restPort)) }
            runBlocking {
                // ping returns rows, removing the unknown *99 reports failure, and a bad password
                // fails `testConnection` instead of yielding an identity.
                assertTrue(rest.call("/ping", mapOf("address" to "127.0.0.1", "count" to "2")).getOrThrow().isNotEmpty())
                assertTrue(rest.removeRow("/ip/hotspot/user", "*99").isFailure)
                val refused = RouterOsClient().apply { connect(shop.copy(port = stub.restPort, password = "bad")) }
                assertTrue(refused.testConnection().isFailure, "a 401 is no identity")
            }
        }
    }

    @Test
    fun `the race gets past an endpoint that does not answer and caches the winner, refusals say why`() {
        RouterStub(seed).start().use { stub ->
            val cache = MapCache()
            // Nothing answers at the second loopback address on the stub's port, so the race has
            // to win through directPublicHost and record that host under rt_host_r.
            val raced = shop.copy(host = "127.0.0.2", port = stub.apiPort, directPublicHost = "localhost")
            val client = RouterOsApiClient(cache).apply { connect(raced) }
            assertEquals("Shop", runBlocking { client.testConnection() }.getOrThrow().identity)
            assertEquals("localhost", cache.m["rt_host_r"])

            // Returns the failure message of a connection test, or an empty string when the test
            // succeeds.
            fun refusal(cfg: RouterConfig) =
                runBlocking { RouterOsApiClient().apply { connect(cfg) }.testConnection() }.exceptionOrNull()?.message.orEmpty()
            val local = shop.copy(port = stub.apiPort)
            // identityName Depot does not match the stub's Shop, so the refusal names the router
            // actually found there.
            assertEquals("Autre routeur sur 127.0.0.1 (Shop)", refusal(local.copy(identityName = "Depot")))
            assertContains(refusal(local.copy(password = "bad")), "refuse la connexion : nom d'utilisateur ou mot de passe incorrect")
            assertContains(refusal(local.copy(port = closedPort())), "Routeur injoignable. Verifiez qu'il est allume")
        }
    }

    @Test
    fun `the smart client follows a cached REST hint, retries reads on REST once the API is lost, never replays writes`() {
        // Two stubs differ only in identity, A and B. cfg sends the API to A and REST to B, so the
        // identity read shows which transport answered.
        RouterStub(seed.replace("{\"name\": \"Shop\"}", "{\"name\": \"A\"}")).start().use { a ->
            RouterStub(seed.replace("{\"name\": \"Shop\"}", "{\"name\": \"B\"}")).start().use { b ->
                val cfg = shop.copy(port = a.apiPort, webPort = b.restPort)
                fun smart(cache: MapCache) = SmartMikrotikClient(RouterOsApiClient(cache), RouterOsClient(), cache).apply { connect(cfg) }
                runBlocking {
                    // A cached REST hint makes the first read go to B without trying the API.
                    val hinted = smart(MapCache(mutableMapOf("rt_transport_r" to "REST")))
                    assertEquals("B", hinted.systemResource().getOrThrow().identity)

                    val cache = MapCache()
                    val client = smart(cache)
                    // With an empty cache, the API is tried first and API is recorded.
                    assertEquals("A", client.systemResource().getOrThrow().identity)
                    assertEquals("API", cache.m["rt_transport_r"])
                    // Once A is closed, the write fails instead of being retried on REST; B's
                    // identity staying B proves it never arrived there. The next read falls back
                    // to REST and rewrites the hint.
                    a.close()
                    assertTrue(client.setIdentity("X").isFailure)
                    assertEquals("B", client.systemResource().getOrThrow().identity)
                    assertEquals("REST", cache.m["rt_transport_r"])
                    assertEquals("B", b.rows("/system/identity").single()["name"])
                }
            }
        }
    }

    @Test
    fun `mappers merge devices by MAC, count ping replies, pick hotspot portals and check field maps`() {
        // The neighbor row and ARP row for the same MAC differ only in letter case and merge into
        // one device, which keeps the neighbor's address and takes the ARP interface. A neighbor
        // with only an address joins the ARP row for that address, and the ARP row marked invalid
        // is dropped.
        val devices = mergeNetDevices(
            neighbors = listOf(
                mapOf("mac-address" to "aa:bb:cc:00:00:01", "address4" to "10.0.0.2", "identity" to "AP", "platform" to "MikroTik", "board" to "SXT"),
                mapOf("address" to "10.0.0.9"),
            ),
            arps = listOf(
                mapOf("mac-address" to "AA:BB:CC:00:00:01", "address" to "10.0.0.250", "interface" to "ether2"),
                mapOf("mac-address" to "aa:bb:cc:00:00:09", "address" to "10.0.0.9"),
                mapOf("address" to "10.0.0.7", "invalid" to "true"),
            ),
            leases = listOf(mapOf("mac-address" to "AA:BB:CC:00:00:05", "active-address" to "10.0.0.5", "host-name" to "phone")),
        )
        // Devices come out ordered by address, with MACs upper-cased and sources listed in the
        // order they were found.
        assertEquals(
            listOf(
                listOf("10.0.0.2", "AA:BB:CC:00:00:01", "AP", DeviceType.ANTENNA, "ether2", listOf("neighbor", "arp")),
                listOf("10.0.0.5", "AA:BB:CC:00:00:05", "phone", DeviceType.CLIENT, "", listOf("dhcp")),
                listOf("10.0.0.9", "AA:BB:CC:00:00:09", "", DeviceType.CLIENT, "", listOf("neighbor", "arp")),
            ),
            devices.map { listOf(it.ip, it.mac, it.name, it.type, it.iface, it.via) },
        )

        // sent is the requested count, received comes from the received row, and times come from
        // the rows that carry a time, read as whole milliseconds.
        val timed = parsePingRows("h", 3, listOf(mapOf("time" to "12ms"), mapOf("time" to "9ms"), mapOf("received" to "2")))
        assertEquals(listOf(3, 2, listOf(12, 9)), listOf(timed.sent, timed.received, timed.timesMs))
        // With two received rows, the later value, 3, wins over the earlier 1.
        assertEquals(3, parsePingRows("h", 4, listOf(mapOf("received" to "1"), mapOf("received" to "3"))).received)

        // The nameless server is dropped, and names sort regardless of case. dns-name comes from
        // the matching profile, and "yes" counts as disabled.
        val servers = mapHotspotServers(
            listOf(mapOf("name" to "hs2", "profile" to "p2"), mapOf("name" to "HS1", "profile" to "p1", "disabled" to "yes"), mapOf("name" to "")),
            listOf(mapOf("name" to "p1", "dns-name" to "wifi.local", "hotspot-address" to "10.5.50.1"), mapOf("name" to "p2", "hotspot-address" to "0.0.0.0")),
        )
        assertEquals(listOf(Triple("HS1", "wifi.local", true), Triple("hs2", "", false)), servers.map { Triple(it.name, it.dnsName, it.disabled) })

        val ticket = Ticket(id = "t", planId = "p", planName = "1h", username = "u1", password = "pw", credentialType = TicketCredentialType.USER_PASS_DIFF, createdAtEpochMs = 0, routerId = "r")
        // With these arguments, the map holds the server, the credentials, the profile, the
        // comment and a limit-bytes-total of 0.
        assertEquals(
            mapOf("server" to "all", "name" to "u1", "password" to "pw", "profile" to "1h", "comment" to "c", "limit-bytes-total" to "0"),
            hotspotTicketFields(ticket, "1h", "c", "", 0, "all"),
        )
        // A blank server name with these arguments is refused.
        assertFailsWith<IllegalArgumentException> { hotspotTicketFields(ticket, "1h", "c", "1h", null, " ") }
        // limitBytesTotal 5 is refused, while an empty sharedUsers still yields a session-timeout
        // of 0s.
        assertFailsWith<IllegalArgumentException> { hotspotUserProfileFields(HotspotUserProfile(name = "p", limitBytesTotal = 5)) }
        assertEquals("0s", hotspotUserProfileFields(HotspotUserProfile(name = "p", sharedUsers = ""))["session-timeout"])
    }

    @Test
    fun `provisioning scripts are cleaned of schemes and parsed into a WireGuard provision`() {
        // Schemes and quotes are removed, and the host is replaced through the map regardless of
        // case. endpoint-address drops the port already given by endpoint-port, while connect-to
        // keeps its port.
        assertEquals(
            "peers/add endpoint-address=203.0.113.5 endpoint-port=51820 ; /tool x connect-to=203.0.113.5:443",
            sanitizeProvisionScript(
                "peers/add endpoint-address=\"https://hub.example.net:51820\" endpoint-port=51820 ; /tool x connect-to=https://Hub.example.net:443",
                mapOf("hub.example.net" to "203.0.113.5"),
            ),
        )
        val script = """
            /interface/wireguard/add name=wg private-key="PRIV"
            /interface/wireguard/peers/add interface=wg public-key="PUB" endpoint-address=hub.example.net:13231 allowed-address=10.8.0.1
            /ip/address/add address=10.8.0.7/24 interface=wg
        """.trimIndent()
        // The endpoint host:port splits into the host and 13231, the address keeps its prefix, and
        // the peer's allowed address gains /32.
        assertEquals(WireGuardProvision("PRIV", "PUB", "hub.example.net", 13231, "10.8.0.7/24", "10.8.0.1/32"), parseWireGuardProvision(script))
        // An explicit endpoint-port, 51820, takes precedence over the port in endpoint-address.
        assertEquals(51820, parseWireGuardProvision(script.replace("allowed-address", "endpoint-port=51820 allowed-address"))?.endpointPort)
        // Without a public key, parsing gives null.
        assertNull(parseWireGuardProvision(script.replace("public-key=\"PUB\" ", "")))
        // A bracketed IPv6 host has its port split off, while a bare one is returned whole with no
        // port.
        assertEquals(listOf("fd00::1" to 51820, "fd00::1" to null), listOf(splitHostAndPort("[fd00::1]:51820"), splitHostAndPort("fd00::1")))
    }
}
