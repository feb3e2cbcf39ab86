package com.obtelin.ticket.remote

import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.Koin
import java.io.File
import java.net.Socket
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RemoteJobsTest {
    private val stub = RouterStub(File("stubs/router/seed.json").readText()).start()

    @AfterEach fun stop() = stub.close()

    private fun app(): Koin = testKoin().also {
        it.get<RouterRepository>().saveRouter(RouterConfig(id = "r1", name = "Shop", host = "127.0.0.1", port = stub.apiPort,
            webPort = stub.restPort, sshPort = stub.sshPort, username = "admin", password = "stubpass"))
    }

    @Test
    fun `G2 router files over SSH - write, read, command, portal file, import, device tunnel`() {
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
        val local = Regex("""→ 127\.0\.0\.1:(\d+)""").find(out)!!.groupValues[1].toInt()
        Socket("127.0.0.1", local).use { s ->
            s.getOutputStream().write("GET /rest/system/identity HTTP/1.0\r\n\r\n".toByteArray())
            assertContains(s.getInputStream().bufferedReader().readLine(), "HTTP/1.")
        }
    }

    @Test
    fun `G3 reachability and identity - probe, confirm, credentials`() {
        val koin = app()
        val out = koin.session("router probe\nrouter confirm\nrouter credentials user=admin password=stubpass\n")
        assertContains(out, "API 127.0.0.1:${stub.apiPort} reachable")
        assertContains(out, "SSH 127.0.0.1:${stub.sshPort} reachable")
        assertContains(out, "identity=Shop")
        assertEquals("HE1234567AB", koin.get<RouterRepository>().activeRouter!!.serialNumber)
    }
}
