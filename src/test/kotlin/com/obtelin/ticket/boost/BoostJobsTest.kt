/*
 * Runs the network add-on commands (boost, tunnel, wanguard, antishare, regulator, telegram,
 * purge, traffic) through the shell against a RouterStub started from the seed file. onRouter
 * gives each test a fresh stub with a bound DHCP uplink on ether1, its address, an active default
 * route and one hotspot session for guest2. It also provides a paid Koin graph with router r1
 * saved on the stub's ports, and a run function that feeds shell lines and returns the output.
 * Tests check the printed lines, then read stub tables to confirm what was left behind after the
 * remove or teardown commands ran.
 */
package com.obtelin.ticket.boost

import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.paid
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** E1–E8 through the shell as Main joins it, on the router stand-in (a DHCP uplink on ether1, the hotspot on bridge). */
class BoostJobsTest {
    /**
     * use closes the stub when the block returns or throws.
     */
    private fun onRouter(block: (run: (String) -> String, stub: RouterStub) -> Unit) =
        RouterStub(File("stubs/router/seed.json").readText()).start().use { stub ->
            stub.add("/ip/dhcp-client", mapOf("interface" to "ether1", "gateway" to "192.168.1.1", "status" to "bound", "running" to "true"))
            stub.add("/ip/address", mapOf("address" to "192.168.1.20/24", "interface" to "ether1"))
            stub.add("/ip/route", mapOf("dst-address" to "0.0.0.0/0", "gateway" to "192.168.1.1", "immediate-gw" to "192.168.1.1%ether1", "active" to "true"))
            stub.add("/ip/hotspot/active", mapOf("user" to "guest2", "address" to "10.5.50.7", "mac-address" to "AA:BB", "bytes-in" to "100", "bytes-out" to "200"))
            // The same Koin serves every run call within a test, so state written by one run, such
            // as the router and settings, is seen by the next.
            val koin = testKoin().paid()
            koin.get<RouterRepository>().saveRouter(RouterConfig(id = "r1", name = "Shop", host = "127.0.0.1", port = stub.apiPort,
                webPort = stub.restPort, username = "admin", password = "stubpass"))
            block({ koin.session(it) }, stub)
        }

    @Test
    fun `E1 net boost`() = onRouter { run, stub ->
        stub.add("/ip/firewall/filter", mapOf("chain" to "forward", "action" to "drop", "protocol" to "udp", "dst-port" to "443"))
        val out = run("boost examine\nboost latency\nboost rules\nboost disable-rule id=*1\nboost disable-rule id=*9\nboost probe\n" +
            "boost fix-mss\nboost fix-dns\nboost doh on=true\nboost on down=100 up=20\nboost status\nboost off\n")
        // Applying boost with down=100 and up=20 reports 90M and 18M, which is 90 % of each
        // figure.
        listOf("isp=PRIVATE", "> 12\n", "QUIC (UDP 443)", "règle désactivée", "error: unknown blocking rule *9", "Tous les sites testés répondent",
            "MSS) ajustée", "DNS optimisé", "DoH) activé", "booster CAKE actif : 90M en réception, 18M en envoi", "BoostStatus(active=true, downMbps=90.0",
            "booster retiré").forEach { assertContains(out, it) }
        assertEquals("true", stub.rows("/ip/firewall/filter")[0]["disabled"])
        assertEquals("https://cloudflare-dns.com/dns-query", stub.rows("/ip/dns")[0]["use-doh-server"])
        // boost off leaves no queue tree rows.
        assertEquals(emptyList(), stub.rows("/queue/tree"))
    }

    @Test
    fun `E2 smart tunnel`() = onRouter { run, stub ->
        val conf = File.createTempFile("tunnel", ".conf").apply {
            writeText("[Interface]\nPrivateKey = ${"a".repeat(43)}=\nAddress = 10.8.0.2/32\n[Peer]\nPublicKey = ${"b".repeat(43)}=\nEndpoint = 127.0.0.1:51820\n")
        }
        // The plain tunnel hub line must fail with "accès distant ObteLin absent", because the
        // stub has no hub interface yet.
        val out = run("tunnel read file=$conf\ntunnel apply file=$conf cats=ai\ntunnel status\ntunnel check\ntunnel hub\ntunnel remove\n")
        listOf("endpointHost=127.0.0.1, endpointPort=51820", "tunnel installé vers 127.0.0.1 : ChatGPT & IA pour tout le monde",
            "installed=true", "categories=[ai]", "error: accès distant ObteLin absent", "tunnel intelligent retiré").forEach { assertContains(out, it) }
        // tunnel remove leaves no WireGuard interface.
        assertEquals(emptyList(), stub.rows("/interface/wireguard"))
        // Adding a peer commented obtelin-hub on hub0, plus the hub0 interface, makes the hub
        // available to the next run.
        stub.add("/interface/wireguard/peers", mapOf("interface" to "hub0", "comment" to "obtelin-hub", "allowed-address" to "10.9.0.0/24"))
        stub.add("/interface/wireguard", mapOf("name" to "hub0"))
        assertContains(run("tunnel hub what=ALL\ntunnel status\n"), "viaHub=true")
        assertEquals("10.9.0.0/24,0.0.0.0/0", stub.rows("/interface/wireguard/peers")[0]["allowed-address"])
    }

    @Test
    fun `E3 WAN guard`() = onRouter { run, stub ->
        val out = run("wanguard uplinks\nwanguard quality\nwanguard quality client=nope\nwanguard install reboot=5\nwanguard status\n" +
            "wanguard report\nwanguard clear-history\nwanguard uninstall\n")
        // The quality check with an unknown client fails, and install with reboot=5 reports a
        // reboot after 5 minutes.
        listOf("client=ether1", "rate=1Gbps", "Connexion stable en ce moment", "error: unknown uplink nope",
            "Garde Internet active sur DHCP sur ether1", "redémarrage après 5 min", "installed=true", "Rapport de coupures Internet — site Shop",
            "Historique des coupures effacé", "Garde Internet retirée").forEach { assertContains(out, it) }
        // After uninstall, the only script left is jpc-wan-hist, the history script.
        assertEquals(listOf("jpc-wan-hist"), stub.rows("/system/script").map { it["name"] })
    }

    @Test
    fun `E4 anti-share`() = onRouter { run, stub ->
        val out = run("antishare ttl-on\nantishare exempt address=10.5.50.9\nantishare exempt address=bad\nantishare lock-on\n" +
            "antishare reset user=guest1\nantishare reset user=nobody\nantishare status\nantishare kick ip=10.5.50.7\n" +
            "antishare unexempt address=10.5.50.9\nantishare lock-off\nantishare ttl-off\n")
        // The invalid exempt address and the unknown ticket "nobody" each print an error while the
        // other lines go on.
        listOf("TTL 1 vers bridge · détection des partageurs", "error: adresse IP invalide", "verrou des appareils actif",
            "error: ticket nobody introuvable", "AntiShareStatus(ttl=true, detect=true, deviceLock=true", "exempt=[10.5.50.9]",
            "LockedTicket(user=guest1", "10.5.50.7 déconnecté", "anti-partage TTL retiré").forEach { assertContains(out, it) }
        assertEquals(emptyList(), stub.rows("/ip/firewall/mangle") + stub.rows("/system/scheduler") + stub.rows("/ip/hotspot/active"))
        // The reset for guest1 leaves its email field as an empty string.
        assertEquals("", stub.rows("/ip/hotspot/user")[0]["email"])
    }

    @Test
    fun `E5 data regulator`() = onRouter { run, stub ->
        val out = run("regulator used gb=1\nregulator install budget=50 reset=5\nregulator used gb=10\nregulator status\nregulator remove\n")
        // Setting the usage before install fails. Once installed, 10 GB is stored as 10 × 1024³ =
        // 10737418240 bytes.
        listOf("error: régulateur non installé", "régulateur installé : file jpc-regul créée sur bridge", "compteur réglé à 10.0 Go",
            "usedBytes=10737418240", "queue=jpc-regul, wan=ether1", "régulateur retiré").forEach { assertContains(out, it) }
        // remove resets the hotspot profile's parent-queue to none.
        assertEquals("none", stub.rows("/ip/hotspot/user/profile")[0]["parent-queue"])
    }

    @Test
    fun `E6 Telegram alerts sent by the router`() = onRouter { run, stub ->
        val out = run("telegram install token=123 chat=1\ntelegram install token=123456:${"A".repeat(32)} chat=-1001234 daily=08:00:00\n" +
            "telegram status\ntelegram test\ntelegram remove\ntelegram status\n")
        // The short token 123 is rejected. The token in the form digits, colon, 32 characters is
        // accepted with a daily report at 08:00.
        listOf("error: jeton du bot invalide", "alertes Telegram installées : expéditeur avec file d'attente · bilan chaque jour à 08:00",
            "TelegramStatus(installed=true, chatId=-1001234, dailyAt=08:00:00, events=[bilan, partage, redemarrage, internet])",
            "message de test confié au routeur", "TelegramStatus(installed=false").forEach { assertContains(out, it) }
        // remove leaves no script or netwatch rows.
        assertEquals(emptyList(), stub.rows("/system/script") + stub.rows("/tool/netwatch"))
    }

    @Test
    fun `E7 ticket purge`() = onRouter { run, stub ->
        stub.add("/ip/hotspot/user", mapOf("name" to "old", "profile" to "default", "comment" to "jpx 2025-08-01 10:00:00"))
        val out = run("purge scan stale=none\npurge run names=nobody\npurge run\npurge auto-on at=04:00:00\npurge scan\npurge auto-off\n")
        // Naming only "nobody" deletes nothing, and the plain run deletes the one stale ticket.
        listOf("name=old, profile=default, reason=EXPIRED, detail=expiré le 2025-08-01 10:00", "1 of 3 ticket(s) to purge · auto purge off",
            "0 ticket(s) supprimé(s)", "1 ticket(s) supprimé(s)", "purge automatique chaque jour à 04:00", "0 of 2 ticket(s) to purge · auto purge on",
            "purge automatique arrêtée").forEach { assertContains(out, it) }
        // Only the expired ticket is gone; guest1 and guest2 remain.
        assertEquals(listOf("guest1", "guest2"), stub.rows("/ip/hotspot/user").map { it["name"] })
    }

    @Test
    fun `E8 traffic monitor`() = onRouter { run, _ ->
        val out = run("traffic sample wait=10\n")
        assertContains(out, "WAN ether1: ↓ 12.0 Mb/s ↑ 3.0 Mb/s · 1 active · CPU 3 %")
        // The guest2 session added in onRouter is listed with zero rates in both directions.
        assertTrue("guest2 10.5.50.7 (ticket): ↓ 0 b/s ↑ 0 b/s" in out)
    }
}
