/*
 * Checks the boost features' parsing and script-building rules with fixed inputs and no router. It
 * covers tunnel config parsing and site categories, the WAN guard's config comment and its
 * scripts, the outage history with its stats and the ISP report, and ping parsing with the line
 * verdict. Each test passes literal text or value objects to companion functions. It then asserts
 * on the returned values or on substrings of the generated script and report text.
 */
package com.obtelin.ticket.boost

import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.PathQuality
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.Uplink
import com.obtelin.ticket.data.boost.WanCause
import com.obtelin.ticket.data.boost.WanGuard
import com.obtelin.ticket.data.boost.WanGuardConfig
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BoostRulesTest {
    /**
     * Both keys are 44 characters ending in "=", the shape the parser accepts; the "abc" case
     * below shows that a shorter key is refused.
     */
    private val priv = "a".repeat(43) + "="
    private val pub = "b".repeat(43) + "="

    @Test
    fun `WireGuard conf is read strictly`() {
        // This config also holds an inline "# key" comment, a hostname in DNS, a too-short
        // preshared key, a bracketed IPv6 endpoint and a second peer, so the asserts below show
        // what is stripped, dropped or ignored.
        val c = SmartTunnel.parse(
            "[Interface]\nPrivateKey = $priv # key\nAddress = 10.8.0.2/32, fd00::2/128\nDNS = 10.8.0.1, dns.example\nMTU = 1400\n" +
                "[Peer]\nPublicKey = $pub\nPresharedKey = short\nEndpoint = [2001:db8::1]:51820\n[Peer]\nPublicKey = ${"c".repeat(43)}=\n",
        )
        // The first peer's key wins over the second, the text after "#" is cut from the private
        // key, and the brackets are removed from the IPv6 host.
        assertEquals(listOf(priv, pub, "2001:db8::1"), listOf(c.privateKey, c.publicKey, c.endpointHost))
        assertEquals(51820, c.endpointPort)
        // Only the IP entry of DNS survives; "dns.example" is dropped.
        assertEquals(listOf("10.8.0.1"), c.dns)
        assertNull(c.presharedKey)
        assertEquals(1400, c.mtu)
        val peer = "[Peer]\nPublicKey = $pub\nEndpoint = vpn.example.net:51820\n"
        assertEquals("vpn.example.net", SmartTunnel.parse("[Interface]\nPrivateKey=$priv\nAddress=10.0.0.2\n$peer").endpointHost)
        assertFailsWith<IllegalArgumentException> { SmartTunnel.parse("[Interface]\nPrivateKey=abc\nAddress=10.0.0.2\n$peer") }
        // An interface with only an IPv6 address is refused, just like a malformed key.
        assertFailsWith<IllegalArgumentException> { SmartTunnel.parse("[Interface]\nPrivateKey=$priv\nAddress=fd00::2\n$peer") }
        // An endpoint without a port fails with IllegalStateException, a different exception from
        // the IllegalArgumentException cases above.
        assertFailsWith<IllegalStateException> { SmartTunnel.parse("[Interface]\nPrivateKey=$priv\nAddress=10.0.0.2\n[Peer]\nPublicKey=$pub\nEndpoint=vpn.example.net\n") }
    }

    @Test
    fun `category domains are bare, deduplicated, unknown ids dropped`() {
        // The unknown id "nope" adds nothing, and the domains come out in the order of the given
        // categories.
        assertEquals(listOf("openai.com", "chatgpt.com", "telegram.org", "t.me"), SmartTunnel.domains(setOf("ai", "nope", "telegram")))
        assertTrue("tiktokv.com" in SmartTunnel.domains(setOf("tiktok")))
        assertNull(SmartTunnel.category("music"), "only the chosen SiteFilter categories are offered")
    }

    @Test
    fun `guard and boot scripts, config comment round trip`() {
        val cfg = WanGuardConfig(recover = true, rebootAfterMin = 5, failover = true, primary = "ether1", backup = "pppoe-out1", gatewayPings = false)
        // configComment and parseConfig must stay inverse; text that is not such a comment parses
        // to null.
        assertEquals(cfg, WanGuard.parseConfig(WanGuard.configComment(cfg)))
        assertNull(WanGuard.parseConfig("other r=1"))
        val pri = Uplink("dhcp", "ether1", "ether1", "192.168.1.1", "bound", true, true, true, 1, true)
        val back = Uplink("pppoe", "pppoe-out1", "ether2", "pppoe-out1", "", true, true, false, 2, false)
        val script = WanGuard.guardScript(cfg, pri, back)
        // Neither generated script may contain the ¤ character.
        assertFalse('¤' in script || '¤' in WanGuard.bootScript())
        assertContains(script, "/ip route add dst-address=9.9.9.9/32 gateway=\$g comment=\"jpc-wan-sonde1\"")
        assertContains(script, ":if (\$jpcWanFail = 30 and [/system resource get uptime] > 30m)")
        assertContains(script, "power-cycle")
        // When the backup uplink is of kind "static", the script gets no probe route, so no
        // failover is generated.
        assertFalse("jpc-wan-sonde" in WanGuard.guardScript(cfg, pri, back.copy(kind = "static")), "no failover to a fixed route")
        // A port name carrying a command separator is refused before any script text is produced.
        assertFailsWith<IllegalArgumentException> { WanGuard.guardScript(cfg, pri.copy(port = "ether1;/system reset"), null) }
        val tunnelGuard = SmartTunnel.guardScript(SmartTunnel.HUB_PEER)
        // The hub guard looks up the peer by its comment and acts only when that lookup returns
        // something.
        assertContains(tunnelGuard, "comment=\"obtelin-hub\"]; :if ([:len \$p] > 0)")
    }

    @Test
    fun `history parsing and stats`() {
        // The units add up: 7*86400 + 2*86400 + 3*3600 + 4*60 + 5 = 788645, and "5m30s" is 5*60 +
        // 30 = 330.
        assertEquals(788645, WanGuard.seconds("1w2d03:04:05"))
        assertEquals(330, WanGuard.seconds("5m30s"))
        // 3725 s is 1 h 2 min 5 s; the leftover seconds are not shown.
        assertEquals("1 h 2 min", WanGuard.duration(3725))
        // The history mixes both date formats, starts with a "#" and holds a "broken" entry, which
        // is dropped, leaving four events out of five.
        val ev = WanGuard.parseHistory("#jan/02/2024 10:00:00|00:05:00|fai|renouvellement;2024-01-03 08:00:00|0|bascule|ether2;" +
            "2024-01-04 08:00:00|1m30s|lien;broken;jan/05/2024 09:00:00|20m|passerelle|")
        assertEquals(listOf(WanCause.ISP, WanCause.SWITCH, WanCause.LINK, WanCause.GATEWAY), ev.map { it.cause })
        // day counts days since 1970-01-01, which puts the first event on day 19724.
        assertEquals(19724, ev[0].day)
        val all = WanGuard.stats(ev, null)
        // The switch event is not a cut. Three cuts remain, with 300 + 90 + 1200 = 1590 s down,
        // and the longest is the 20 min gateway cut.
        assertEquals(listOf(3L, 300L + 90 + 1200, 1200L), listOf(all.count.toLong(), all.downSeconds, all.longest))
        // Each counted cause occurs once here, and the expected main cause, GATEWAY, is also the
        // one with the most downtime.
        assertEquals(WanCause.GATEWAY, all.main)
        // Passing the third event's day keeps the two cuts from that day on: the link cut and the
        // later gateway cut.
        assertEquals(2, WanGuard.stats(ev, ev[2].day).count)
    }

    @Test
    fun `ISP report counts cuts only`() {
        val ev = WanGuard.parseHistory("2024-01-03 08:00:00|0|bascule|x;2024-01-03 09:00:00|0|redemarrage|;2024-01-04 08:00:00|00:01:30|fai|")
        val report = WanGuard.ispReport("Site A", ev, Uplink("pppoe", "pppoe-out1", "ether1", "", "", true, true, false, 1, true))
        // Of the switch, the reboot and the 90 s provider cut, only the cut is counted; an empty
        // gateway prints as "?".
        assertContains(report, "site Site A\nAccès : PPPoE pppoe-out1 (port ether1), passerelle ?\n1 coupure(s), durée totale 1 min 30 s")
        assertContains(report, "- 2024-01-04 08:00:00 : 1 min 30 s — Internet ne passe plus chez le fournisseur")
        assertFalse("redémarré" in report)
    }

    @Test
    fun `ping parsing and verdict`() {
        // Mixed units are rounded to whole milliseconds: 12.6 ms gives 13 and 0.8 ms gives 1.
        assertEquals(13L, NetBoost.pingMs("12ms600us"))
        assertEquals(1L, NetBoost.pingMs("800us"))
        assertNull(NetBoost.pingMs("timeout"))
        // The row with the sent and received counts supplies the whole summary; the lone "time"
        // row before it is not counted again.
        val summary = WanGuard.parsePing(listOf(mapOf("time" to "10ms"), mapOf("sent" to "4", "received" to "3", "avg-rtt" to "20ms", "min-rtt" to "10ms", "max-rtt" to "120ms")), "1.1.1.1")
        assertEquals(PathQuality("1.1.1.1", 4, 3, 20, 10, 120), summary)
        // One packet lost out of four gives 25 %.
        assertEquals(25, summary.lossPct)
        // Without a summary row the rows themselves are counted: three sent, two received (the
        // ones with a time), and no round-trip figures.
        assertEquals(PathQuality("x", 3, 2, null, null, null), WanGuard.parsePing(listOf(mapOf("time" to "1ms"), mapOf("time" to "2ms"), mapOf()), "x"))
        val ok = PathQuality("gw", 10, 10, 2, 1, 3)
        // Loss both at the gateway and beyond it gives the antenna or cable verdict.
        assertEquals("antenne / câble", WanGuard.verdict(ok.copy(received = 0), summary.copy(received = 0)).second)
        // Loss only beyond a clean gateway gives the signal-or-provider verdict.
        assertEquals("signal ou fournisseur", WanGuard.verdict(ok, summary).second)
        // No gateway result and no loss, but a 120 ms peak over a 20 ms average, gives the
        // saturation verdict.
        assertEquals("saturation / signal", WanGuard.verdict(null, summary.copy(received = 4)).second)
    }
}
