/*
 * Exercises remote access and SSH file jobs end to end. Each test builds a Koin graph whose saved
 * router points at a `RouterStub`, drives the shell through `session`, then checks both the
 * printed text and the stub's tables. The stub is created with the test instance and closed after
 * each test, so every test starts from the seed file's tables. Activation also starts a
 * `CloudStub`, whose seed is extended so that its tunnel ports lead back to the router stub. The
 * preflight and SSTP tests skip the shell and call the repository helpers directly on the
 * connected client.
 */
package com.obtelin.ticket.remote

import com.obtelin.stubs.cloud.CloudStub
import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.data.repository.RemoteActivationException
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.enableCompatibleSstp
import com.obtelin.ticket.data.repository.ensureRemoteProvisioningPermissions
import com.obtelin.ticket.data.repository.inspectVpnDeviceCapabilities
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.paid
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.Koin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.Socket
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RemoteJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own stub started
     * from the seed file, and `stop` closes it afterwards.
     */
    private val stub = RouterStub(File("stubs/router/seed.json").readText()).start()

    @AfterEach fun stop() = stub.close()

    /**
     * Builds a paid Koin graph and saves router r1 with the stub's API, REST and SSH ports and its
     * credentials, so later commands have an active router to reach.
     */
    private fun app(): Koin = testKoin().paid().also {
        it.get<RouterRepository>().saveRouter(RouterConfig(id = "r1", name = "Shop", host = "127.0.0.1", port = stub.apiPort,
            webPort = stub.restPort, sshPort = stub.sshPort, username = "admin", password = "stubpass"))
    }

    @Test
    fun `G1 remote access - activation through the VPS with its progress, then the local remote config inspected and removed`() {
        // Maps api, ssh and www to the router stub's own ports. Merged into the cloud seed, this
        // makes the VPS-side tunnel lead straight back to the stub, which is why the saved remote
        // endpoint later reads localhost on the stub's API port.
        val tunnel = "tunnel" to JsonObject(mapOf("api" to stub.apiPort, "ssh" to stub.sshPort, "www" to stub.restPort).mapValues { JsonPrimitive(it.value) })
        CloudStub(JsonObject(Json.parseToJsonElement(File("stubs/cloud/seed.json").readText()).jsonObject + tunnel).toString()).start().use { cloud ->
            val koin = app()
            val printed = ByteArrayOutputStream()
            val stdout = System.out
            // Progress lines go to standard output, not into the session result, so output is
            // captured here. The `finally` block restores the original stream even if the session
            // throws.
            System.setOut(PrintStream(printed, true, "UTF-8"))
            val out = try {
                koin.session("settings set vpsApiBaseUrl=${cloud.vpsUrl} vpsApiToken=vps-ana\nremote activate\n")
            } finally { System.setOut(stdout) }
            assertContains(out, "Connected")
            // Each of the four stages must print Running and then Done, in this order. The text
            // after the first colon is dropped, so only stage and state are compared.
            assertEquals(listOf("LocalConnection", "Server", "Installation", "Verification").flatMap { listOf("$it Running", "$it Done") },
                printed.toString("UTF-8").lines().filter { it.isNotBlank() }.map { it.substringBefore(':') })
            // A finished activation leaves a log entry with the install marker prefix and no rows
            // in /system/script.
            assertTrue(stub.rows("/log").any { it["message"].orEmpty().startsWith("obtelin-installed-") })
            assertTrue(stub.rows("/system/script").isEmpty())
            val saved = koin.get<RouterRepository>().activeRouter!!
            assertEquals("localhost" to stub.apiPort, saved.remoteHost to saved.remoteApiPort)
            // These two rows give the router a WireGuard interface and one commented route, so
            // `remote config` has something to report and `remote remove` has something to delete.
            stub.add("/interface", mapOf("name" to "wg-obtelin", "type" to "wg"))
            stub.add("/ip/route", mapOf("dst-address" to "10.66.0.1/32", "comment" to "obtelin-vps"))
            val config = koin.session("remote config\nremote remove\nremote config\n")
            // Only the commented route counts as an object, and removing it empties /ip/route.
            assertContains(config, "present=true\nwireguard=true\nobjects=1")
            assertContains(config, "1 removed")
            assertTrue(stub.rows("/ip/route").isEmpty())
        }
    }

    @Test
    fun `preflight refuses a weak account and a flagged device, and reads automatic failover from the scheduler mode`() = runBlocking<Unit> {
        val repo = app().get<RouterRepository>()
        repo.ensureConnected()
        // Moves the only user into group "write", whose policy list is added next; with that
        // group, the permission check must throw.
        repo.client.setRow("/user", stub.rows("/user").single()[".id"]!!, mapOf("group" to "write")).getOrThrow()
        stub.add("/user/group", mapOf("name" to "write", "policy" to "read,write,policy,test"))
        assertFailsWith<RemoteActivationException> { ensureRemoteProvisioningPermissions(repo.client, "admin") }
        // With no device-mode row, automatic failover is reported as available. A row with
        // scheduler=no turns it off, and flagging that same row makes the inspection throw.
        assertTrue(inspectVpnDeviceCapabilities(repo.client).automaticFailover)
        val mode = stub.add("/system/device-mode", mapOf("scheduler" to "no"))
        assertFalse(inspectVpnDeviceCapabilities(repo.client).automaticFailover)
        repo.client.setRow("/system/device-mode", mode, mapOf("flagged" to "yes")).getOrThrow()
        assertFailsWith<RemoteActivationException> { inspectVpnDeviceCapabilities(repo.client) }
    }

    @Test
    fun `SSTP fallback enables the client and its route, disables the other routes, and refuses an ambiguous one`() = runBlocking<Unit> {
        val repo = app().get<RouterRepository>()
        repo.ensureConnected()
        // With no SSTP client row at all, the fallback refuses to act.
        assertFailsWith<RemoteActivationException> { enableCompatibleSstp(repo.client) {} }
        // The client and its route start disabled while the WireGuard route is enabled; the call
        // must swap them.
        stub.add("/interface/sstp-client", mapOf("name" to "jpc-sstp", "disabled" to "true"))
        stub.add("/ip/route", mapOf("comment" to "jpc-route-wg", "disabled" to "false"))
        val sstp = stub.add("/ip/route", mapOf("comment" to "jpc-route-sstp", "disabled" to "true"))
        enableCompatibleSstp(repo.client) {}
        // Row order is kept, so the first row is the WireGuard route, now disabled, and the second
        // is the SSTP route, now enabled.
        assertEquals(listOf("true", "false"), stub.rows("/ip/route").map { it["disabled"] })
        assertEquals("false", stub.rows("/interface/sstp-client").single()["disabled"])
        // A second route with the same SSTP comment makes the choice ambiguous. The call must
        // throw and leave the first SSTP route at index 1.
        stub.add("/ip/route", mapOf("comment" to "jpc-route-sstp"))
        assertFailsWith<RemoteActivationException> { enableCompatibleSstp(repo.client) {} }
        assertEquals(sstp, stub.rows("/ip/route")[1][".id"])
    }

    @Test
    fun `G2 router files over SSH - write, read, command, portal file, import, device tunnel`() {
        // One session does all of the following: writes and reads a plain file, deploys and reads
        // a portal file, imports a script that adds a hotspot user, runs a print over SSH, and
        // opens a tunnel to the stub's REST port.
        val out = app().session(
            "file write name=notes/hello.txt text=bonjour\nfile read name=notes/hello.txt\n" +
                "file deploy name=hotspot/login.html text=\"<html>ok</html>\"\nfile read name=hotspot/login.html\n" +
                "file import text=\"/ip hotspot user add name=ssh1 password=x\"\n" +
                "ssh run command=\"/ip hotspot user print\"\nssh tunnel ip=127.0.0.1 ports=${stub.restPort}\n",
        )
        assertContains(out, "bonjour")
        assertContains(out, "<html>ok</html>")
        assertContains(out, "Script file loaded and executed successfully")
        assertContains(out, "name=ssh1")
        assertTrue(stub.rows("/ip/hotspot/user").any { it["name"] == "ssh1" })
        // The tunnel reports its local end after an arrow. The captured port carries a raw
        // HTTP/1.0 request, and any HTTP status line coming back proves the forward works.
        val local = Regex("""→ 127\.0\.0\.1:(\d+)""").find(out)!!.groupValues[1].toInt()
        Socket("127.0.0.1", local).use { s ->
            s.getOutputStream().write("GET /rest/system/identity HTTP/1.0\r\n\r\n".toByteArray())
            assertContains(s.getInputStream().bufferedReader().readLine(), "HTTP/1.")
        }
    }

    @Test
    fun `G3 reachability and identity - probe, confirm, credentials`() {
        val koin = app()
        // `probe` reports API and SSH reachability, `confirm` reads the identity, and
        // `credentials` saves the login. The serial number read from the stub must then be stored
        // on the active router.
        val out = koin.session("router probe\nrouter confirm\nrouter credentials user=admin password=stubpass\n")
        assertContains(out, "API 127.0.0.1:${stub.apiPort} reachable")
        assertContains(out, "SSH 127.0.0.1:${stub.sshPort} reachable")
        assertContains(out, "identity=Shop")
        assertEquals("HE1234567AB", koin.get<RouterRepository>().activeRouter!!.serialNumber)
    }
}
