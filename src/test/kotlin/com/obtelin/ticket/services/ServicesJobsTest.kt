/*
 * Drives each router-services job once through the shell against `RouterStub` loaded from the
 * inline `SEED`, then checks the printed lines and the tables each job left behind. A fresh stub
 * and Koin graph with router r1 are built per test instance, and the stub is closed after each
 * test, so tables written by one test never reach another. `run` feeds several shell lines as one
 * session, and `rows` picks the stub rows whose column equals a value. The user-manager test also
 * starts a `CloudStub`, because generated tickets are counted against the cloud's quota.
 */
package com.obtelin.ticket.services

import com.obtelin.stubs.cloud.CloudStub
import com.obtelin.stubs.router.RouterStub
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.paid
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import org.junit.jupiter.api.AfterEach
import org.koin.core.Koin
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import java.io.File

/**
 * The tables provide a WAN port on the DHCP client interface, a LAN bridge with two ports, a
 * public address, a hotspot, one client known through lease, bridge host and Wi-Fi, a disabled NAT
 * rule, and a consumption script holding two samples. Times produced by the jobs below count from
 * the /system/clock row.
 */
private const val SEED = """{"user":"admin","password":"pw","tables":{
 "/system/identity":[{"name":"Shop"}],
 "/system/resource":[{"version":"7.16.2 (stable)","board-name":"hAP ax2"}],
 "/system/clock":[{"date":"2026-03-02","time":"10:00:00"}],
 "/interface":[{"name":"ether1","type":"ether"},{"name":"ether2","type":"ether","running":"true"},{"name":"ether3","type":"ether"},{"name":"wifi1","type":"wifi"},{"name":"bridge","type":"bridge"}],
 "/interface/ethernet":[{"name":"ether1"},{"name":"ether2"},{"name":"ether3"}],
 "/interface/bridge/port":[{"interface":"ether2","bridge":"bridge"},{"interface":"ether3","bridge":"bridge"}],
 "/ip/dhcp-client":[{"interface":"ether1"}],
 "/ip/address":[{"address":"192.168.88.1/24","network":"192.168.88.0","interface":"bridge"},{"address":"100.64.1.2/24","interface":"ether1"}],
 "/ip/cloud":[{"public-address":"203.0.113.7","ddns-enabled":"false"}],
 "/ip/hotspot":[{"name":"hotspot1","interface":"bridge","profile":"hsprof1"}],
 "/ip/hotspot/profile":[{"name":"hsprof1","login-by":"http-chap"}],
 "/ip/hotspot/user/profile":[{"name":"default"},{"name":"Gold","rate-limit":"2M/2M"}],
 "/ip/dhcp-server/lease":[{"mac-address":"AA:AA:AA:AA:AA:01","address":"192.168.88.10","host-name":"phone","status":"bound"}],
 "/interface/bridge/host":[{"mac-address":"AA:AA:AA:AA:AA:01","on-interface":"ether2"}],
 "/interface/wifi":[{"name":"wifi1","configuration.ssid":"Shop"}],
 "/interface/wifi/registration-table":[{"mac-address":"AA:AA:AA:AA:AA:01","interface":"wifi1","signal":"-60"}],
 "/interface/wifi/capsman":[{"enabled":"false"}],
 "/ip/firewall/nat":[{"chain":"dstnat","comment":"jpc-dev-3","disabled":"true"}],
 "/system/package/update":[{"channel":"stable","installed-version":"7.16.2","latest-version":"7.17","status":"Downloaded, please reboot router to upgrade it"}],
 "/system/routerboard":[{"model":"C53UiG","current-firmware":"7.15","upgrade-firmware":"7.16.2"}],
 "/user-manager":[{"enabled":"false"}],
 "/system/script":[{"name":"jpc-conso-data","source":"2026-03-01 22:00:00|up=1h|i:ether1=1000/0\n2026-03-02 02:00:00|up=5h|i:ether1=5000/0"}]
}}"""

/** One short run of each router-services job through the shell, on the router stand-in. */
class ServicesJobsTest {
    private val stub = RouterStub(SEED).start()
    /**
     * Router r1 is saved with the stub's API and REST ports, so every command reaches the stub.
     */
    private val koin: Koin = testKoin().paid().also {
        it.get<RouterRepository>().saveRouter(RouterConfig(id = "r1", name = "Shop", host = "127.0.0.1", port = stub.apiPort,
            webPort = stub.restPort, username = "admin", password = "pw"))
    }

    @AfterEach
    fun close() = stub.close()

    /**
     * Lines are joined with newlines, and the postfix ends the last one too, so every command is
     * read as a full line.
     */
    private fun run(vararg lines: String) = koin.session(lines.joinToString("\n", postfix = "\n"))
    private fun rows(path: String, key: String, value: String) = stub.rows(path).filter { it[key] == value }

    @Test
    fun `D1 VPN server, WireGuard client, L2TP server and users, removal`() {
        val out = run("vpn wireguard", "vpn peer-add name=Ana", "vpn l2tp secret=supersecret", "vpn user-add name=bob password=secret1", "vpn reach")
        // The server listens on UDP 13231, and the first peer gets the next address in its subnet
        // as a /32.
        assertContains(out, "serveur WireGuard prêt sur le port UDP 13231 (10.77.0.1/24)")
        assertContains(out, "Address = 10.77.0.2/32\nDNS = 1.1.1.1")
        // The endpoint is the /ip/cloud public address. AllowedIPs joins the LAN network from
        // /ip/address with the VPN subnet.
        assertContains(out, "Endpoint = 203.0.113.7:13231\nAllowedIPs = 192.168.88.0/24, 10.77.0.0/24")
        assertContains(out, "clé partagée : supersecret")
        assertContains(out, "bob secret1")
        // The WAN address sits on ether1, the DHCP client port, and differs from the public
        // address, hence behindNat. It also lies in the shared carrier-grade range, hence cgnat.
        assertContains(out, "Reach(wanIp=100.64.1.2, publicIp=203.0.113.7, behindNat=true, cgnat=true)")
        // The peer is found by its jpc-vpn comment and the user by name, so their ids can be fed
        // back to later commands.
        val peer = rows("/interface/wireguard/peers", "comment", "jpc-vpn:Ana").single()
        val user = rows("/ppp/secret", "name", "bob").single()
        val more = run("vpn peer-disable id=${peer[".id"]}", "vpn user-disable id=${user[".id"]}", "vpn status", "vpn user-kick name=bob",
            "vpn user-remove id=${user[".id"]}", "vpn remove-all")
        assertContains(more, "name=Ana, address=10.77.0.2/32")
        assertContains(more, "disabled=true")
        assertContains(more, "VPN entreprise retiré")
        // remove-all clears the WireGuard interface, the PPP secrets and the IP pool.
        assertTrue(stub.rows("/interface/wireguard").isEmpty() && stub.rows("/ppp/secret").isEmpty() && stub.rows("/ip/pool").isEmpty())
    }

    @Test
    fun `D2 site filter by scope and plan, hits, removal`() {
        // Rules take the form category|action|rate|scope and are separated by ';'. The first save
        // fails on the rate "fast"; the second applies one slowdown scoped to the Gold plan's
        // address list.
        val out = run("filter scope scope=* blocked=youtube,nope", "filter rules", "filter plan-scope plan=Gold", "filter hits",
            "filter save rules=\"tiktok|SLOW|1M|*;tiktok|SLOW|fast|*\"", "filter save rules=\"tiktok|SLOW|1M|jpc-plan-Gold\"")
        assertContains(out, "Rule(category=youtube, action=BLOCK, rate=, scope=*)")
        assertContains(out, "jpc-plan-Gold")
        assertContains(out, "Hits(category=youtube, action=BLOCK, scope=*, packets=0)")
        assertContains(out, "error: vitesse invalide pour TikTok : fast (ex. 1M)")
        assertContains(out, "filtrage appliqué : 0 blocage(s), 1 ralentissement(s)")
        // plan-scope writes that address list onto the Gold hotspot profile.
        assertEquals("jpc-plan-Gold", rows("/ip/hotspot/user/profile", "name", "Gold").single()["address-list"])
        // The 1M slowdown rate lands on the first filter queue type.
        assertEquals("1M", rows("/queue/type", "name", "jpc-flt-q0").single()["pcq-rate"])
        assertContains(run("filter drop-scope scope=jpc-plan-Gold", "filter remove-all"), "filtrage des sites retiré")
        assertTrue(stub.rows("/ip/firewall/filter").isEmpty() && stub.rows("/queue/tree").isEmpty())
    }

    @Test
    fun `D3 fair use apply, status, release, remove`() {
        // A throttled address is put in jpc-fup beforehand, so status has an entry to list and
        // release has one to drop.
        stub.add("/ip/firewall/address-list", mapOf("list" to "jpc-fup", "address" to "10.5.50.9", "comment" to "guest1"))
        val out = run("fup apply rules=Gold:50 down=512k up=256k", "fup status", "fup apply rules=Gold:0 down=1M up=1M",
            "fup release address=10.5.50.9")
        // Gold:50 is read in units of 1024³ bytes: 50 × 1073741824 = 53687091200.
        assertContains(out, "installed=true, rules=[Rule(profile=Gold, thresholdBytes=53687091200)], downRate=512k, upRate=256k, throttled=[(guest1, 10.5.50.9)]")
        assertContains(out, "error: seuil invalide : Gold:0")
        assertTrue(stub.rows("/ip/firewall/address-list").isEmpty())
        run("fup remove")
        // fup remove clears the scheduler and the queue types it created.
        assertTrue(stub.rows("/system/scheduler").isEmpty() && stub.rows("/queue/type").isEmpty())
    }

    @Test
    fun `D4 hotspot bypass, free port, auto-login, ip-binding check`() {
        // The MAC given with dashes is stored upper-case with colons. ether1 is refused because it
        // carries the DHCP client, restore-port puts ether2 back on the bridge, and a check with
        // to=x fails.
        val out = run("bypass add mac=aa-bb-cc-dd-ee-ff label=AP", "bypass free-port port=ether2", "bypass free-port port=ether1",
            "bypass auto-login lifetime=2d", "bypass status", "bypass restore-port port=ether2", "bypass check address=10.0.0.1 to=x")
        assertEquals("jpc-bypass AP", rows("/ip/hotspot/ip-binding", "mac-address", "AA:BB:CC:DD:EE:FF").single()["comment"])
        assertContains(out, "error: ether1 est le port Internet : il ne peut pas être libéré.")
        assertContains(out, "autoLogin=true, cookieLifetime=2d")
        assertContains(out, "error: Adresse de traduction invalide.")
        assertEquals("bridge", rows("/interface/bridge/port", "interface", "ether2").single()["bridge"])
        run("bypass remove id=${stub.rows("/ip/hotspot/ip-binding").single()[".id"]}")
        assertTrue(stub.rows("/ip/hotspot/ip-binding").isEmpty())
    }

    @Test
    fun `D5 PPPoE server, profile, subscriber life cycle, expiry scheduler`() {
        val out = run("pppoe enable-server iface=ether3", "pppoe add-profile name=p10 rate=10M/10M", "pppoe save name=ana password=pw123 profile=p10 expiry=2026-04-01",
            "pppoe save name=x", "pppoe disable name=ana", "pppoe renew name=ana date=2026-05-01",
            "pppoe save name=ana callerId=AA:BB:CC:DD:EE:FF", "pppoe save name=ana comment=Villa", "pppoe subscribers", "pppoe kick name=ana",
            "pppoe active", "pppoe profiles", "pppoe servers", "pppoe expiry-scheduler")
        // A save that gives only a name is refused.
        assertContains(out, "error: Identifiant invalide")
        // Later saves of the same name keep the earlier fields, so caller id, comment and the
        // renewed expiry all show together, the expiry kept after the comment with an exp: prefix.
        assertContains(out, "name=ana, profile=p10, disabled=false, comment=Villa exp:2026-05-01, callerId=AA:BB:CC:DD:EE:FF")
        assertContains(out, "default-profile=jpc-pppoe")
        // The expiry job leaves exactly one scheduler.
        assertEquals(1, rows("/system/scheduler", "name", "jpc-pppoe-exp").size)
        run("pppoe enable name=ana", "pppoe delete name=ana")
        assertTrue(stub.rows("/ppp/secret").isEmpty())
    }

    @Test
    fun `D6 User Manager profiles and users, tickets within the quota, hotspot link`() {
        val out = CloudStub(File("stubs/cloud/seed.json").readText()).start().use { cloud ->
            koin.get<AppPreferences>().apply { vpsApiBaseUrl = cloud.vpsUrl; vpsApiToken = "vps-ana" }
            run("usermanager add-profile name=1h validity=1h uptime=1h", "usermanager add-user name=ana password=pw profile=1h",
                "usermanager generate count=2 prefix=um length=4 samePassword=true profile=1h", "usermanager generate count=7 prefix=um",
                "usermanager link-hotspot", "usermanager status", "usermanager users", "usermanager profiles", "usermanager sessions")
                .also { assertEquals(2, cloud.store.ticketsUsed("u1")) }
        }
        // With two tickets used, three remain, so asking for seven is refused with that count.
        assertContains(out, "error: Il vous reste 3 ticket(s) ce mois-ci avec votre abonnement.")
        // samePassword=true prints each generated name twice, as login and password; the
        // back-references check that they match.
        assertTrue(Regex("> (um\\d{4}) \\1\n(um\\d{4}) \\2\n").containsMatchIn(out))
        assertEquals(4, stub.rows("/user-manager/user-profile").count { it["profile"] == "1h" } + stub.rows("/user-manager/profile-limitation").size)
        assertContains(out, "Status(flavor=V7, enabled=")
        // link-hotspot turns on RADIUS in the hotspot profile, either spelling is accepted, and
        // the RADIUS secret must equal the shared secret on the user-manager router entry.
        assertTrue(stub.rows("/ip/hotspot/profile").single()["use-radius"] in setOf("yes", "true"))
        assertEquals(rows("/radius", "address", "127.0.0.1").single()["secret"], rows("/user-manager/router", "address", "127.0.0.1").single()["shared-secret"])
        val ana = rows("/user-manager/user", "name", "ana").single()[".id"]
        val prof = stub.rows("/user-manager/profile").single()[".id"]
        // Ids read from the stub drive disable, enable and both deletes.
        run("usermanager disable-user id=$ana", "usermanager enable-user id=$ana", "usermanager delete-user id=$ana", "usermanager delete-profile id=$prof")
        assertTrue(rows("/user-manager/user", "name", "ana").isEmpty() && stub.rows("/user-manager/profile").isEmpty())
    }

    @Test
    fun `D7 Wi-Fi radios and clients, configure, block, CAPsMAN`() {
        // "short" has 5 characters, below the 8–63 range, so the first configure fails and the
        // second applies.
        val out = run("wifi stack", "wifi radios", "wifi clients", "wifi configure radio=wifi1 ssid=Cafe password=short",
            "wifi configure radio=wifi1 ssid=Cafe password=longenough", "wifi enable radio=wifi1 on=false", "wifi block mac=aa:aa:aa:aa:aa:01",
            "wifi blocked", "capsman enable ssid=Cafe bridge=bridge", "capsman status", "capsman aps", "capsman clients")
        assertContains(out, "WIFI\n> Radio(id=*1, name=wifi1, ssid=Shop")
        assertContains(out, "mac=AA:AA:AA:AA:AA:01, iface=wifi1, signal=-60, rate=, uptime=, ip=192.168.88.10")
        assertContains(out, "error: Mot de passe : 8 à 63 caractères")
        assertContains(out, "ssid=Cafe)")
        assertTrue(stub.rows("/interface/wifi/capsman").single()["enabled"] in setOf("yes", "true"))
        val radio = stub.rows("/interface/wifi").single()
        // The radio row keeps the new SSID and passphrase, and `wifi enable on=false` leaves it
        // disabled.
        assertEquals(listOf("Cafe", "longenough", "true"), listOf(radio["configuration.ssid"], radio["security.passphrase"], radio["disabled"]))
        val blocked = stub.rows("/interface/wifi/access-list").single()
        // Blocking the client's MAC also removes it from the registration table.
        assertTrue(stub.rows("/interface/wifi/registration-table").isEmpty())
        run("wifi unblock id=${blocked[".id"]}", "capsman disable")
        assertTrue(stub.rows("/interface/wifi/access-list").isEmpty())
        assertTrue(stub.rows("/interface/wifi/capsman").single()["enabled"] in setOf("no", "false"))
    }

    @Test
    fun `D8 network map, search and rename`() {
        // The quoted new name is stored as the comment of the client's DHCP lease.
        val out = run("map build", "map search q=phone", "map rename mac=AA:AA:AA:AA:AA:01 name=\"Caisse 1\"")
        // The client appears under wifi1 through its MAC, with the lease's address and host name.
        assertContains(out, "MapPort(name=wifi1, type=wifi, running=false, rx=0, tx=0, comment=, devices=[MapDevice(mac=AA:AA:AA:AA:AA:01, ip=192.168.88.10, name=phone")
        assertContains(out, "> MapDevice(mac=AA:AA:AA:AA:AA:01")
        assertEquals("Caisse 1", stub.rows("/ip/dhcp-server/lease").single()["comment"])
    }

    @Test
    fun `D9 named accounts save, recharge, disable, kick, refresh, delete`() {
        val out = run("account save name=ana password=pw plan=Gold devices=2 fupGb=5 monthly=true", "account save name=bo password=pw",
            "account list", "account recharge name=ana", "account disable name=ana", "account kick name=ana", "account refresh")
        // The summary joins the plan, the speed taken from Gold's rate-limit, the device count and
        // the 5 GB FUP rule.
        assertContains(out, "compte « ana » créé (Client fidèle) · forfait Gold · vitesse 2M/2M · 2 appareil(s) en même temps · FUP 5 Go → 512k/1M")
        // An account saved without any plan is refused.
        assertContains(out, "error: choisissez un forfait de base ou « à vie »")
        assertContains(out, "« ana » suspendu")
        // The account gets its own profile, which copies Gold's 2M/2M.
        assertEquals("2M/2M", rows("/ip/hotspot/user/profile", "name", "acc-ana").single()["rate-limit"])
        // Accounts add two schedulers; deleting the account removes its hotspot user and both
        // schedulers.
        assertEquals(setOf("jpc-acc-fup", "jpc-acc-mois"), stub.rows("/system/scheduler").map { it["name"] }.toSet())
        assertContains(run("account delete name=ana"), "compte « ana » supprimé")
        assertTrue(rows("/ip/hotspot/user", "name", "ana").isEmpty() && stub.rows("/system/scheduler").isEmpty())
    }

    @Test
    fun `D10 remote assistance pass, grants, logins, revoke`() {
        // The note loses its quotes, and the pass closes 30 minutes after the router clock; a
        // 2-minute pass is refused.
        val out = run("assist open role=TECH minutes=30 note=Tech\"X\"", "assist open role=TECH minutes=2", "assist grants", "assist logins")
        // The created assistance user is the only user not named admin.
        val user = stub.rows("/user").single { it["name"] != "admin" }["name"]!!
        assertContains(out, "AssistPass(user=$user")
        assertContains(out, "minutes=30, closesAt=2026-03-02 10:30:00")
        assertContains(out, "error: durée invalide")
        assertContains(out, "AssistGrant(user=$user, role=TECH, closesAt=2026-03-02 10:30:00, note=TechX, online=0)")
        // Revoking admin is refused, because only assistance accounts may be revoked.
        assertContains(run("assist revoke user=$user", "assist revoke user=admin"), "error: seuls les accès d'assistance")
        assertTrue(stub.rows("/user").none { it["name"] != "admin" } && stub.rows("/system/scheduler").isEmpty())
    }

    @Test
    fun `D11 temporary device access opens for N minutes and closes`() {
        // The access expires 90 minutes after the router clock, and device 3 matches the NAT rule
        // commented jpc-dev-3, which stays enabled while access is open.
        val out = run("access open device=3 minutes=90", "access states")
        assertContains(out, "2026-03-02 11:30:00\n> 3=State(deviceId=3, expiresAt=2026-03-02 11:30:00, closed=false)")
        assertEquals("false", stub.rows("/ip/firewall/nat").single()["disabled"])
        // Closing disables the NAT rule again and drops its scheduler.
        run("access close device=3")
        assertEquals("true", stub.rows("/ip/firewall/nat").single()["disabled"])
        assertTrue(stub.rows("/system/scheduler").isEmpty())
    }

    @Test
    fun `D12 consumption sampling, report and CSV kept between runs`() {
        val out = run("conso enable", "conso sample", "conso settings quotaGb=1 cycleDay=1", "conso report", "conso csv")
        assertContains(out, "relevé de consommation activé")
        assertContains(out, "today=2000, yesterday=2000, cycleStart=2026-03-01")
        assertContains(out, "2026-03-01;2000;2000\n2026-03-02;2000;2000")
        assertEquals(1, rows("/system/scheduler", "name", "jpc-conso").size)
        val prefs = koin.get<AppPreferences>()
        // The stored history's last line keeps the latest sample; 18000 is that sample's 5 h
        // uptime in seconds (5 × 3600).
        assertContains(prefs.consoHistory("r1")!!, "last|2026-03-02T02:00|18000|")
        // quotaGb=1 is saved per router.
        assertEquals(1.0, prefs.consoSettings("r1").quotaGb)
        run("conso disable")
        assertTrue(stub.rows("/system/scheduler").isEmpty())
    }

    @Test
    fun `D13 RouterOS update read, check, channel, backup, download, install and wait`() {
        val out = run("update read", "update check", "update channel channel=testing", "update backup", "update download", "update install")
        assertContains(out, "RouterOsUpdateState(installedVersion=7.16.2, latestVersion=7.17, channel=stable")
        assertContains(out, "board=hAP ax2, architecture=, currentFirmware=7.15, upgradeFirmware=7.16.2")
        assertContains(out, "channel=testing")
        // The backup name carries an 8-digit date part and a 4-digit time part.
        assertTrue(Regex("acme-avant-maj-\\d{8}-\\d{4}").containsMatchIn(out))
        assertContains(out, "0% Downloaded, please reboot")
        // install reboots the router and waits before reading the update state again.
        assertContains(out, "Redémarrage du routeur…\nAttente du routeur (5 s)…\nRouterOsUpdateState(")
    }
}
