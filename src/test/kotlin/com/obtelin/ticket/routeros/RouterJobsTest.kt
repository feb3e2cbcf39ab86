/*
 * Runs router management jobs through the shell against `RouterStub`. It covers adding, listing
 * and switching routers, the connection test over the API and over REST, discovery and port scan,
 * and a long administration script run once per transport. The top-level `seed`, `closedPort` and
 * `addLine` are shared with the other tests of this package. A test is sent over REST by giving
 * the saved router a closed API port, so the client has to fall back to the web port.
 */
package com.obtelin.ticket.routeros

import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.paid
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The seed text is read once and shared; each stub is started from it separately.
 */
val seed = File("stubs/router/seed.json").readText()

/** A loopback port that nothing listens on. */
fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

/** The shell line that saves router [id] pointed at [stub], its API on [apiPort]. */
fun addLine(stub: RouterStub, apiPort: Int = stub.apiPort, id: String = "r1") =
    "router add id=$id name=Shop host=127.0.0.1 port=$apiPort webPort=${stub.restPort} user=admin password=stubpass\n"

class RouterJobsTest {
    @Test
    fun `B1 routers are added and listed, the one in use answers the test`() {
        // r0 is added first with a closed port and tls=true, so it is the one in use (marked *)
        // until `router use id=r1`. Then r9 is unknown and gives an error, and `router test`
        // answers from r1.
        RouterStub(seed).start().use { stub ->
            val out = testKoin().paid().session(
                "router add id=r0 name=Old host=127.0.0.1 port=${closedPort()} user=admin password=x tls=true\n" +
                    addLine(stub) + "router list\nrouter use id=r1\nrouter list\nrouter use id=r9\nrouter test\n",
            )
            assertContains(out, "* r0  Old  127.0.0.1:")
            // r0 was added without a web port and is listed with web=443.
            assertContains(out, "web=443  user=admin  tls=true\n  r1  Shop  127.0.0.1:${stub.apiPort}  web=${stub.restPort}")
            assertContains(out, "* r1  Shop")
            assertContains(out, "error: Routeur inconnu : r9")
            assertContains(out, "identity=Shop")
        }
    }

    @Test
    fun `B2 the connection test answers over the API, and over REST when the API port is closed`() {
        RouterStub(seed).start().use { stub ->
            val api = testKoin().paid().session(addLine(stub) + "router test\n")
            assertContains(api, "identity=Shop\nboard=hAP ax2\nversion=7.16.2 (stable)\ntransport=API")
            val rest = testKoin().paid().session(addLine(stub, closedPort()) + "router test\n")
            assertContains(rest, "identity=Shop\nboard=hAP ax2\nversion=7.16.2 (stable)\ntransport=REST")
        }
    }

    @Test
    fun `B3 discovery finds the stand-in by MNDP, newcomers leave out saved routers, the scan marks open ports`() {
        RouterStub(seed).start().use { stub ->
            ServerSocket(8729, 1, InetAddress.getByName("127.0.0.77")).use {
                // Settings aim MNDP at the stub and the scan at the loopback prefix. Newcomers
                // runs before and after r1 is saved, then discover and scan run.
                val out = testKoin().paid().session(
                    "settings set mndpTarget=127.0.0.1 mndpPort=${stub.mndpPort} scanPrefix=127.0.0\n" +
                        "router newcomers timeout=300\n" + addLine(stub) + "router newcomers timeout=300\n" +
                        "router discover timeout=300\nrouter scan timeout=200\n",
                )
                val found = "DiscoveredRouter(host=127.0.0.1, hasApi="
                val shop = "identity=Shop, board=hAP ax2, version=7.16.2 (stable), mac=48:A9:8A:00:00:01, viaMndp=true)"
                // The regex fixes the order of the outputs: first the newcomers result, then "r1"
                // from `router add`, then "(none)" because saved routers are left out of
                // newcomers, then discover, which still lists the stub.
                assertContains(out, Regex("> ${Regex.escape(found)}.*${Regex.escape(shop)}\n> r1\n> \\(none\\)\n> ${Regex.escape(found)}"))
                assertContains(out, "DiscoveredRouter(host=127.0.0.77, hasApi=false, hasApiTls=true, hasWinbox=false")
            }
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = [true, false])
    fun `B4 the active router is administered over the API and over REST`(overApi: Boolean) {
        RouterStub(seed).start().use { stub ->
            val session = stub.add("/ip/hotspot/active", mapOf("user" to "guest2", "address" to "10.5.50.9"))
            // When overApi is false, the API port is closed, so every command below goes through
            // REST.
            val out = testKoin().paid().session(
                addLine(stub, if (overApi) stub.apiPort else closedPort()) + """
                router resource
                router interfaces
                service disable id=*3
                router identity name=Shop2
                router clock timezone=Africa/Kinshasa ntp=pool.ntp.org
                router backup name=b1
                router ping address=127.0.0.1 count=2
                router pingstats address=127.0.0.1 count=3
                hotspot active
                hotspot kick id=$session
                hotspot users
                hotspot disable id=*1
                hotspot remove id=*2
                profile save name=p1 rateLimit=1M/2M
                profile delete id=*1
                profile list
                table print path=/ip/service name=www
                router reboot
                router test
                """.trimIndent() + "\n",
            )
            // Passing `out` as the message prints the whole transcript if the check fails.
            assertFalse("error:" in out, out)
            assertContains(out, "SystemResource(identity=Shop, version=7.16.2 (stable), boardName=hAP ax2, uptime=1d2h3m4s, cpuLoadPercent=3")
            assertContains(out, "NetInterface(name=wifi1, type=wifi, running=true, disabled=false)")
            // The "2" is the reply count from `router ping`. `pingstats` reports three sent and
            // three received, with the stub's times.
            assertContains(out, "\n> 2\n> PingStats(target=127.0.0.1, sent=3, received=3, timesMs=[12, 14, 11])")
            assertContains(out, "HotspotActiveUser(id=$session, user=guest2, address=10.5.50.9")
            assertContains(out, "HotspotUserInfo(id=*2, name=guest2, profile=default, disabled=false, comment=, uptime=1h, bytesIn=1048576, bytesOut=524288)")
            assertContains(out, "name=p1, rateLimit=1M/2M, sharedUsers=1, sessionTimeout=0s")
            assertContains(out, ".id=*3 name=www port=80 disabled=true")
            assertContains(out, "transport=${if (overApi) "API" else "REST"}")
            assertEquals("Shop2", stub.rows("/system/identity").single()["name"])
            assertEquals("Africa/Kinshasa", stub.rows("/system/clock").single()["time-zone-name"])
            // After *1 is disabled and *2 removed, only guest1 is left, disabled. The kick empties
            // the active list, and `profile list` leaves p1 as the only profile.
            assertEquals(listOf("guest1" to "true"), stub.rows("/ip/hotspot/user").map { it["name"] to it["disabled"] })
            assertTrue(stub.rows("/ip/hotspot/active").isEmpty())
            assertEquals(listOf("p1"), stub.rows("/ip/hotspot/user/profile").map { it["name"] })
        }
    }
}
