/*
 * Checks the rules behind remote activation without any router: the staged workflow with its
 * timeouts, the enrolment URL and script checks, endpoint and registration-key choices for a
 * router config, error wording, the SSH output cap and host-key pinning. The workflow tests run
 * under `runTest`, whose virtual clock lets long delays trip the stage timeouts without real
 * waiting. A shared `RouterConfig` feeds the target and key tests; it has a LAN host, a public
 * remote host and a serial that contains a space and a slash.
 */
package com.obtelin.ticket.remote

import com.obtelin.ticket.data.cloud.VpsUnreachableException
import com.obtelin.ticket.data.cloud.enrollmentDownloadUrl
import com.obtelin.ticket.data.cloud.validateEnrollmentScript
import com.obtelin.ticket.data.repository.RemoteAccessOutcome
import com.obtelin.ticket.data.repository.RemoteAccessProgress
import com.obtelin.ticket.data.repository.RemoteActivationException
import com.obtelin.ticket.data.repository.provisioningLanTarget
import com.obtelin.ticket.data.repository.remoteActivationError
import com.obtelin.ticket.data.repository.remoteApiVerificationTarget
import com.obtelin.ticket.data.repository.remoteRegistrationKey
import com.obtelin.ticket.data.repository.runRemoteAccessWorkflow
import com.obtelin.ticket.data.repository.safeProvisionDetail
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.BoundedSshOutput
import com.obtelin.ticket.platform.PinnedSshHosts
import com.jcraft.jsch.HostKeyRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RemoteRulesTest {
    /**
     * Wraps `runRemoteAccessWorkflow` so each test can swap one stage. Install appends "install
     * <plan>" and each progress event appends "<stage> <state>" to the same log, so the log shows
     * the exact interleaving of stages and install calls.
     */
    private fun workflow(
        log: MutableList<String>,
        checkLocal: suspend () -> Unit = {},
        prepare: suspend () -> String = { "script" },
        verify: suspend () -> Boolean = { true },
    ) = suspend {
        runRemoteAccessWorkflow(checkLocal, prepare, { log += "install $it" }, verify) { p: RemoteAccessProgress -> log += "${p.stage} ${p.state}" }
    }

    @Test
    fun `workflow runs its stages in order, passes the plan to install and reports each state`() = runTest {
        val log = mutableListOf<String>()
        // When every stage succeeds, the outcome is Connected. Install receives the text returned
        // by prepare, and that call is logged between Installation Running and Installation Done.
        assertEquals(RemoteAccessOutcome.Connected, workflow(log)())
        assertEquals(listOf("LocalConnection Running", "LocalConnection Done", "Server Running", "Server Done",
            "Installation Running", "install script", "Installation Done", "Verification Running", "Verification Done"), log)
        log.clear()
        // A verification that answers false is not an error: the outcome is AwaitingTunnel and the
        // last event is Verification Failed.
        assertEquals(RemoteAccessOutcome.AwaitingTunnel, workflow(log, verify = { false })())
        assertEquals("Verification Failed", log.last())
    }

    @Test
    fun `workflow stops on a failed or timed out stage, and an unconfirmed verification only awaits the tunnel`() = runTest {
        val log = mutableListOf<String>()
        // An exception from prepare propagates with its message unchanged, marks Server Failed,
        // and install is never reached.
        val refused = assertFailsWith<IllegalStateException> { workflow(log, prepare = { error("HTTP 500") })() }
        assertEquals("HTTP 500", refused.message)
        assertEquals("Server Failed", log.last())
        assertFalse(log.any { it.startsWith("install") })
        log.clear()
        // A 46 s local check runs past that stage's limit. The workflow throws a
        // RemoteActivationException worded about the local connection and stops right after
        // LocalConnection Failed.
        val slow = assertFailsWith<RemoteActivationException> { workflow(log, checkLocal = { delay(46_000) })() }
        assertContains(slow.message!!, "connexion locale")
        assertEquals(listOf("LocalConnection Running", "LocalConnection Failed"), log)
        log.clear()
        // A verification that takes 61 s runs past its limit and, like a false answer, yields
        // AwaitingTunnel instead of failing.
        assertEquals(RemoteAccessOutcome.AwaitingTunnel, workflow(log, verify = { delay(61_000); true })())
    }

    @Test
    fun `enrolment URL is rebound to the configured API and must be single`() {
        // The download URL keeps the path with this 24-character token and the version, but swaps
        // the host named in the script for the configured base.
        val token = "0123456789abcdef01234567"
        val base = "http://127.0.0.1:9000/"
        assertEquals("http://127.0.0.1:9000/enroll/$token/v7",
            enrollmentDownloadUrl("/tool fetch url=\"https://elsewhere.example/enroll/$token/v7\" dst-path=e.rsc", base))
        // The function refuses a URL without an enrolment path, a script holding two URLs, and an
        // ftp base.
        assertFailsWith<IllegalArgumentException> { enrollmentDownloadUrl("/tool fetch url=\"x\"", base) }
        assertFailsWith<IllegalArgumentException> {
            enrollmentDownloadUrl("url=\"$base/enroll/$token/v7\" url=\"$base/enroll/$token/v6\"", base)
        }
        assertFailsWith<IllegalArgumentException> { enrollmentDownloadUrl("url=\"$base/enroll/$token/v7\"", "ftp://host") }
    }

    @Test
    fun `enrolment script must be complete, and without automatic failover carry no scheduler`() {
        // A complete body: a header, the interface line and three completion log lines.
        val body = "# obtelin enrolment\n/interface wireguard add name=wg-obtelin\n" + ":log info \"obtelin: installation terminee\"\n".repeat(3)
        assertEquals(body, validateEnrollmentScript(body))
        // Truncating the body to 90 characters, or changing the completion text, makes the script
        // incomplete, so it is refused.
        assertFailsWith<IllegalArgumentException> { validateEnrollmentScript(body.take(90)) }
        assertFailsWith<IllegalArgumentException> { validateEnrollmentScript(body.replace("terminee", "en cours")) }
        // A scheduler line is accepted only when automatic failover is allowed.
        val scheduled = "$body/system scheduler add name=obtelin-failover\n"
        assertEquals(scheduled, validateEnrollmentScript(scheduled, automaticFailover = true))
        assertFailsWith<IllegalArgumentException> { validateEnrollmentScript(scheduled, automaticFailover = false) }
    }

    private val router = RouterConfig(id = "r1", name = "Shop", host = "192.168.88.1", username = "admin", password = "p",
        remoteHost = "vps.example.net", remoteApiPort = 20001, remoteWebPort = 20002, serialNumber = "HE12 34/5")

    @Test
    fun `provisioning targets reach the router only on its LAN address, or only through the VPN gateway`() {
        // The LAN target tries only the host on port 8728 and drops the serial. With no serial at
        // all, the target is flagged ambiguous, and a blank host is rejected.
        val lan = router.provisioningLanTarget()
        assertEquals(listOf("192.168.88.1" to 8728), lan.candidateEndpoints())
        assertEquals("", lan.serialNumber)
        assertFalse(lan.ambiguousLan)
        assertTrue(router.copy(serialNumber = "").provisioningLanTarget().ambiguousLan)
        assertFailsWith<IllegalArgumentException> { router.copy(host = " ").provisioningLanTarget() }
        // The remote verification target uses only remoteHost and remoteApiPort. A private remote
        // host is refused with a RemoteActivationException, and port 443 with an argument error.
        assertEquals(listOf("vps.example.net" to 20001), router.remoteApiVerificationTarget().candidateEndpoints())
        assertFailsWith<RemoteActivationException> { router.copy(remoteHost = "10.0.0.1").remoteApiVerificationTarget() }
        assertFailsWith<IllegalArgumentException> { router.copy(remoteApiPort = 443).remoteApiVerificationTarget() }
        // Key precedence: first the serial, with its space and slash turned into underscores; then
        // the system id; then the app's router id.
        assertEquals("serial:HE12_34_5", router.remoteRegistrationKey())
        assertEquals("license:ID1", router.copy(serialNumber = "", systemId = "ID1").remoteRegistrationKey())
        assertEquals("app:r1", router.copy(serialNumber = "").remoteRegistrationKey())
    }

    @Test
    fun `activation messages mask secrets and name the cause`() {
        // Both the password value, which is quoted and contains a space, and the URL are masked.
        assertEquals("Password=[masqué] at [adresse masquée]", safeProvisionDetail("Password: \"a b\" at https://vps.example/x"))
        // Each cause maps to its own hint. A given target is echoed in parentheses, and with
        // remote=true the same refusal is worded as a remote API connection failure. A
        // RemoteActivationException's message passes through unchanged.
        assertContains(remoteActivationError(VpsUnreachableException("down")), "serveur ObteLin est inaccessible")
        assertContains(remoteActivationError(RuntimeException("permission denied for login")), "droits nécessaires")
        assertContains(remoteActivationError(RuntimeException("invalid user name or password")), "Vérifiez l’utilisateur")
        assertContains(remoteActivationError(RuntimeException("Le site actif a changé")), "Relancez depuis le routeur")
        assertContains(remoteActivationError(RuntimeException("connection refused"), "10.0.0.1"), "Connexion refusée (10.0.0.1)")
        assertContains(remoteActivationError(RuntimeException("connection refused"), "gw", remote = true), "connexion API distante")
        assertEquals("exact", remoteActivationError(RemoteActivationException("exact")))
    }

    @Test
    fun `SSH output is bounded to 1 MiB`() {
        // Exactly 1 MiB fits (1 shl 20 = 1048576 bytes). One more byte, through either write
        // overload, throws.
        val out = BoundedSshOutput()
        out.write(ByteArray(1 shl 20), 0, 1 shl 20)
        assertFailsWith<IllegalStateException> { out.write(ByteArray(1), 0, 1) }
        assertFailsWith<IllegalStateException> { out.write(1) }
    }

    @Test
    fun `a pinned SSH host key that changes is refused, per host alias`() {
        // The nanoTime suffix gives a fresh alias each run, so no earlier pin decides the first
        // check. The same key then passes twice, a different key for that alias throws, and
        // another alias pins its own key.
        val a = "obtelin-pin-a-" + System.nanoTime()
        assertEquals(HostKeyRepository.OK, PinnedSshHosts.check(a, byteArrayOf(1, 2)))
        assertEquals(HostKeyRepository.OK, PinnedSshHosts.check(a, byteArrayOf(1, 2)))
        assertFailsWith<IllegalStateException> { PinnedSshHosts.check(a, byteArrayOf(9)) }
        assertEquals(HostKeyRepository.OK, PinnedSshHosts.check("$a-other", byteArrayOf(9)))
    }
}
