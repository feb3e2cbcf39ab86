/*
 * Shell commands of the router services on the active router: company VPN, site filter, fair use,
 * hotspot bypass, PPPoE, User Manager, Wi-Fi and CAPsMAN, network map, named accounts, remote assistance,
 * temporary device access, WAN consumption and RouterOS updates.
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.access.DeviceAccessService
import com.obtelin.ticket.data.accounts.AccountKind
import com.obtelin.ticket.data.accounts.AccountService
import com.obtelin.ticket.data.accounts.AccountSpec
import com.obtelin.ticket.data.accounts.DeviceMode
import com.obtelin.ticket.data.assist.AssistRole
import com.obtelin.ticket.data.assist.RemoteAssist
import com.obtelin.ticket.data.conso.ConsoSettings
import com.obtelin.ticket.data.conso.Consumption
import com.obtelin.ticket.data.conso.ConsumptionService
import com.obtelin.ticket.data.devices.NetworkMapKit
import com.obtelin.ticket.data.devices.networkMap
import com.obtelin.ticket.data.devices.renameDevice
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.data.update.RouterOsUpdateService
import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.data.wifi.WifiService
import org.koin.core.Koin
import java.io.File

/**
 * Joins the eight groups in a fixed order. Each group resolves its services lazily, so building
 * this list resolves none of them.
 */
fun servicesCommands(koin: Koin): List<Command> =
    vpnCommands(koin) + filterCommands(koin) + hotspotCommands(koin) + wifiCommands(koin) +
        accountCommands(koin) + consoCommands(koin) + updateCommands(koin) + userManagerCommands(koin)

/**
 * Each VPN command calls straight through to `VpnService` with its parsed arguments. The WireGuard
 * port defaults to 13231, and absent text options become empty strings.
 */
private fun vpnCommands(koin: Koin): List<Command> {
    val vpn by lazy { koin.get<VpnService>() }
    // Enable and disable pairs share one setter called with a boolean, where false means enabled
    // and true means disabled.
    return listOf(
        Command("vpn", "status", "WireGuard server and peers, L2TP server and users") { vpn.status() },
        Command("vpn", "reach", "WAN and public address, behind NAT or CGNAT") { vpn.reachability() },
        Command("vpn", "wireguard", "[port=13231]  sets up the WireGuard server") { a -> vpn.setupWireGuard(a.int("port", 13231)) },
        Command("vpn", "peer-add", "name=<client> [full=false] [endpoint=<host>]  adds a WireGuard client, prints its .conf") { a ->
            vpn.addWgPeer(a.req("name"), a.bool("full", false), a.opt("endpoint").orEmpty())
        },
        Command("vpn", "peer-enable", "id=<peer id>") { a -> vpn.setPeerDisabled(a.req("id"), false) },
        Command("vpn", "peer-disable", "id=<peer id>") { a -> vpn.setPeerDisabled(a.req("id"), true) },
        Command("vpn", "l2tp", "[secret=<shared key>]  sets up the L2TP/IPsec server") { a -> vpn.setupL2tp(a.opt("secret").orEmpty()) },
        Command("vpn", "user-add", "name=<login> [password=]  adds an L2TP user (name and password)") { a ->
            vpn.addL2tpUser(a.req("name"), a.opt("password").orEmpty())
        },
        Command("vpn", "user-enable", "id=<user id>") { a -> vpn.setL2tpUserDisabled(a.req("id"), false) },
        Command("vpn", "user-disable", "id=<user id>") { a -> vpn.setL2tpUserDisabled(a.req("id"), true) },
        Command("vpn", "user-remove", "id=<user id>") { a -> vpn.removeL2tpUser(a.req("id")) },
        Command("vpn", "user-kick", "name=<login>  ends the user's sessions") { a -> vpn.kickL2tp(a.req("name")) },
        Command("vpn", "remove-all", "removes everything the company VPN set up") { vpn.removeAll() },
    )
}

/**
 * Site-filter and fair-use commands, each resolving its own service lazily.
 */
private fun filterCommands(koin: Koin): List<Command> {
    val filter by lazy { koin.get<SiteFilter>() }
    val fup by lazy { koin.get<FupService>() }
    // In `filter save`, semicolons become newlines before `SiteFilter.decode`, so the whole rule
    // set can be passed as a single argument.
    return listOf(
        Command("filter", "rules", "the site-filter rules") { filter.rules() },
        Command("filter", "scope", "scope=<list|*> [blocked=<category,…>] [old=<scope>]  sets the blocked categories of a scope") { a ->
            filter.setScope(a.req("scope"), a.list("blocked").toSet(), a.opt("old"))
        },
        Command("filter", "drop-scope", "scope=<list|*>") { a -> filter.dropScope(a.req("scope")) },
        Command("filter", "save", "rules=\"category|BLOCK|SLOW|rate|scope;…\"  writes and applies the rules") { a ->
            filter.save(SiteFilter.decode(a.req("rules").replace(';', '\n')))
        },
        Command("filter", "hits", "packets per category, action and scope") { filter.hits() },
        Command("filter", "plan-scope", "plan=<hotspot profile>  the plan's address list (made if absent)") { a ->
            filter.scopeForPlan(a.req("plan"))
        },
        Command("filter", "remove-all", "removes the site filter") { filter.removeAll() },
        Command("fup", "apply", "rules=<profile>:<GB>,… down=<rate> up=<rate>  installs fair use") { a ->
            val rules = a.list("rules").map {
                // Each rule is split at its last colon, so a profile name that itself contains
                // colons stays whole. For example, "gold:50" gives profile "gold" and the
                // threshold `parseGb("50")`, and a null threshold aborts the whole command with
                // the rule text.
                val gb = FupService.parseGb(it.substringAfterLast(':')) ?: throw IllegalArgumentException("seuil invalide : $it")
                FupService.Rule(it.substringBeforeLast(':'), gb)
            }
            // `down=` and `up=` are required, and all rules are installed together as one
            // configuration.
            fup.apply(FupService.Config(rules, a.req("down"), a.req("up")))
        },
        Command("fup", "status", "fair-use rules, rates and throttled clients") { fup.status() },
        Command("fup", "release", "address=<ip>  lifts the limit of one address") { a -> fup.release(a.req("address")) },
        Command("fup", "remove", "[keepList=false]  removes fair use") { a -> fup.remove(a.bool("keepList", false)) },
    )
}

/**
 * Bypass and PPPoE commands. PPPoE actions that work on a subscriber first fetch the full
 * subscriber list to find it.
 */
private fun hotspotCommands(koin: Koin): List<Command> {
    val bypass by lazy { koin.get<BypassService>() }
    val pppoe by lazy { koin.get<PppoeService>() }
    // Looks a subscriber up by exact, case-sensitive name and throws when no subscriber matches.
    // `getOrThrow` also throws if listing the subscribers fails.
    suspend fun subscriber(name: String) =
        pppoe.subscribers().getOrThrow().find { it.name == name } ?: throw IllegalArgumentException("abonné inconnu : $name")
    // The `bypass check` command calls the router with nothing. It only builds an ip-binding draft
    // and returns its parameters, defaulting the type to "bypassed" and the server to "all".
    return listOf(
        Command("bypass", "status", "bypass rules, ports, neighbours, auto-login") { bypass.status() },
        Command("bypass", "add", "mac=<mac> [label=]  lets a router through the hotspot") { a ->
            bypass.bypassRouter(a.req("mac"), a.opt("label").orEmpty())
        },
        Command("bypass", "remove", "id=<binding id>") { a -> bypass.removeBypass(a.req("id")) },
        Command("bypass", "free-port", "port=<ether>  takes a port out of the hotspot") { a -> bypass.freePort(a.req("port")) },
        Command("bypass", "restore-port", "port=<ether>  gives a free port back to the hotspot") { a -> bypass.restorePort(a.req("port")) },
        Command("bypass", "auto-login", "[lifetime=1d]  cookie login on every hotspot profile") { a ->
            bypass.enableAutoLogin(a.opt("lifetime") ?: "1d")
        },
        Command("bypass", "check", "[mac=] [address=] [to=] [type=bypassed|blocked|regular] [server=] [comment=]  checks an ip-binding form") { a ->
            IpBindingRules.params(IpBindingRules.Draft(a.opt("mac").orEmpty(), a.opt("address").orEmpty(), a.opt("to").orEmpty(),
                IpBindingRules.Type.of(a.opt("type") ?: "bypassed"), a.opt("server") ?: "all", a.opt("comment").orEmpty()))
        },
        Command("pppoe", "subscribers", "PPPoE subscribers") { pppoe.subscribers() },
        Command("pppoe", "active", "PPPoE sessions") { pppoe.active() },
        Command("pppoe", "profiles", "PPP profiles") { pppoe.profiles() },
        Command("pppoe", "servers", "PPPoE servers") { pppoe.servers() },
        Command("pppoe", "save", "name= [password=] [profile=] [comment=] [expiry=YYYY-MM-DD] [callerId=]  adds or edits a subscriber (an edit keeps what is not given)") { a ->
            val s = pppoe.subscribers().getOrThrow().find { it.name == a.req("name") }
            // `s` is the existing subscriber with that name, or null for a new one. Each omitted
            // field falls back to its current value, so name=bob profile=10M keeps Bob's comment,
            // expiry and caller id. The password has no fallback and goes out empty when omitted.
            pppoe.save(s?.id, a.req("name"), a.opt("password").orEmpty(), a.opt("profile") ?: s?.profile.orEmpty(),
                a.opt("comment") ?: s?.label.orEmpty(), a.opt("expiry") ?: s?.expiry, a.opt("callerId") ?: s?.callerId.orEmpty())
        },
        Command("pppoe", "enable", "name=<subscriber>") { a -> pppoe.setEnabled(subscriber(a.req("name")), true) },
        Command("pppoe", "disable", "name=<subscriber>  suspends and kicks") { a -> pppoe.setEnabled(subscriber(a.req("name")), false) },
        Command("pppoe", "renew", "name=<subscriber> date=YYYY-MM-DD") { a -> pppoe.renew(subscriber(a.req("name")), a.req("date")) },
        Command("pppoe", "delete", "name=<subscriber>") { a -> pppoe.delete(subscriber(a.req("name"))) },
        Command("pppoe", "kick", "name=<subscriber>") { a -> pppoe.kick(a.req("name")) },
        Command("pppoe", "add-profile", "name= [rate=] [local=] [pool=]") { a ->
            pppoe.addProfile(a.req("name"), a.opt("rate").orEmpty(), a.opt("local").orEmpty(), a.opt("pool").orEmpty())
        },
        Command("pppoe", "enable-server", "iface=<interface>  pool, profile, server and NAT") { a -> pppoe.enableServer(a.req("iface")) },
        Command("pppoe", "expiry-scheduler", "installs the scheduler that cuts expired subscribers") { pppoe.ensureExpiryScheduler() },
    )
}

/**
 * Wi-Fi commands find the Wi-Fi stack first, then the radio or client. CAPsMAN commands fetch the
 * status first to get the flavour each call needs.
 */
private fun wifiCommands(koin: Koin): List<Command> {
    val wifi by lazy { koin.get<WifiService>() }
    val caps by lazy { koin.get<CapsmanService>() }
    // Fails with the message when the router has no Wi-Fi menu. Every command that needs a stack
    // therefore stops before touching radios or clients.
    suspend fun stack() = wifi.stack() ?: error("aucun menu WiFi sur ce routeur")
    // Radios are matched by exact name, and an unknown name throws `IllegalArgumentException`.
    suspend fun radio(s: WifiService.Stack, name: String) =
        wifi.radios(s).find { it.name == name } ?: throw IllegalArgumentException("radio inconnue : $name")
    // Clients are matched by MAC without regard to case, so "AA:BB:…" and "aa:bb:…" find the same
    // client.
    suspend fun client(s: WifiService.Stack, mac: String) =
        wifi.clients(s).find { it.mac.equals(mac, true) } ?: throw IllegalArgumentException("client inconnu : $mac")
    return listOf(
        Command("wifi", "stack", "the router's Wi-Fi menu") { wifi.stack() ?: "aucun" },
        Command("wifi", "radios", "radios and SSIDs") { wifi.radios(stack()) },
        Command("wifi", "clients", "connected clients") { wifi.clients(stack()) },
        Command("wifi", "enable", "radio=<name> [on=true]") { a -> val s = stack(); wifi.setEnabled(s, radio(s, a.req("radio")), a.bool("on", true)) },
        Command("wifi", "configure", "radio=<name> ssid= [password=] [hidden=false]  (no password: unchanged; empty: open)") { a ->
            val s = stack()
            // The password stays nullable: when `password=` is absent, null goes through, and
            // `password=` with an empty value passes an empty string, which the description reads
            // as an open network.
            wifi.configure(s, radio(s, a.req("radio")), a.req("ssid"), a.opt("password"), a.bool("hidden", false))
        },
        Command("wifi", "disconnect", "mac=<client>") { a -> val s = stack(); wifi.disconnect(s, client(s, a.req("mac"))) },
        Command("wifi", "block", "mac=<client>") { a -> val s = stack(); wifi.block(s, client(s, a.req("mac"))) },
        Command("wifi", "blocked", "blocked MACs (id, mac)") { wifi.blocked(stack()) },
        Command("wifi", "unblock", "id=<entry id>") { a -> wifi.unblock(stack(), a.req("id")) },
        Command("capsman", "status", "CAPsMAN flavour, state and SSID") { caps.status() },
        Command("capsman", "aps", "access points") { caps.aps(caps.status().flavor) },
        Command("capsman", "clients", "clients of every AP") { caps.clients(caps.status().flavor) },
        Command("capsman", "enable", "ssid= [password=] bridge=<bridge>") { a ->
            caps.enable(caps.status().flavor, a.req("ssid"), a.opt("password").orEmpty(), a.req("bridge"))
        },
        Command("capsman", "disable", "turns CAPsMAN off") { caps.disable(caps.status().flavor) },
    )
}

/**
 * In `account save`, an unknown `kind` or `mode` makes `valueOf` throw `IllegalArgumentException`,
 * and non-numeric `minutes`, `mb` or `fupGb` throw `NumberFormatException`. In `access open`, an
 * absent `minutes=` passes null, while a present one is read with `a.int`.
 */
private fun accountCommands(koin: Koin): List<Command> {
    val accounts by lazy { koin.get<AccountService>() }
    val assist by lazy { koin.get<RemoteAssist>() }
    val access by lazy { koin.get<DeviceAccessService>() }
    val ops by lazy { koin.get<RouterOps>() }
    // Looks up accounts by exact name and throws for an unknown one.
    suspend fun account(name: String) =
        accounts.list().find { it.name == name } ?: throw IllegalArgumentException("compte inconnu : $name")
    return listOf(
        Command("map", "build", "ports of the router and the devices behind them") { ops.networkMap() },
        Command("map", "search", "q=<text>  devices by name, IP, MAC, vendor or port") { a -> NetworkMapKit.search(ops.networkMap(), a.req("q")) },
        Command("map", "rename", "mac=<mac> name=<name>  names a device in its DHCP leases") { a -> ops.renameDevice(a.req("mac"), a.req("name")) },
        Command("account", "list", "named accounts") { accounts.list() },
        Command("account", "save", "name= password= [kind=CLIENT] [plan=] [lifetime=] [until=] [rate=] [devices=1] [mode=SIMULTANEOUS] " +
            "[macs=] [minutes=] [mb=] [fupGb=] [fupRate=] [monthly=] [blocked=] [note=]  adds or edits an account") { a ->
            val spec = AccountSpec(
                a.req("name"), a.req("password"), AccountKind.valueOf(a.opt("kind") ?: "CLIENT"), a.opt("plan").orEmpty(),
                a.bool("lifetime", false), a.opt("until"), a.opt("rate").orEmpty(), a.int("devices", 1),
                DeviceMode.valueOf(a.opt("mode") ?: "SIMULTANEOUS"), a.list("macs"), a.opt("minutes")?.toLong(),
                a.opt("mb")?.toLong(), a.opt("fupGb")?.toDouble(), a.opt("fupRate") ?: "512k/1M", a.bool("monthly", false),
                a.list("blocked").toSet(), a.opt("note").orEmpty(),
            )
            // The existing account is found by the trimmed name, so name=" ali " edits the account
            // "ali". When none matches, null is passed and the account is added.
            accounts.save(spec, accounts.list().find { it.name == spec.name.trim() })
        },
        Command("account", "delete", "name=") { a -> accounts.delete(account(a.req("name"))) },
        Command("account", "recharge", "name= [forget=false]  resets counters (forget=true: remembered devices too)") { a ->
            accounts.recharge(account(a.req("name")), a.bool("forget", false))
        },
        Command("account", "disable", "name= [disabled=true]  suspends (false: reactivates)") { a ->
            accounts.setDisabled(account(a.req("name")), a.bool("disabled", true))
        },
        Command("account", "kick", "name=") { a -> accounts.kick(a.req("name")) },
        Command("account", "refresh", "rebuilds the FUP and monthly schedulers") { accounts.refreshSchedulers() },
        Command("assist", "open", "role=SELLER|TECH|… minutes=<5..10080> [note=]  opens a temporary admin login") { a ->
            assist.open(AssistRole.valueOf(a.req("role")), a.int("minutes", 60), a.opt("note").orEmpty())
        },
        Command("assist", "grants", "open assistance logins") { assist.grants() },
        Command("assist", "revoke", "user=<jpc-aide-…>") { a -> assist.revoke(a.req("user")) },
        Command("assist", "logins", "active admin sessions") { assist.logins() },
        Command("access", "states", "temporary device accesses") { access.states() },
        Command("access", "open", "device=<id> [minutes=]  opens (no minutes: no closing)") { a ->
            access.setAccess(a.req("device").toInt(), a.opt("minutes")?.let { a.int("minutes", 0) })
        },
        Command("access", "close", "device=<id>  closes now") { a -> access.closeNow(a.req("device").toInt()) },
    )
}

/**
 * Consumption commands keyed by the active router's id. Settings and history are stored per router
 * in preferences.
 */
private fun consoCommands(koin: Koin): List<Command> {
    val conso by lazy { koin.get<ConsumptionService>() }
    val prefs by lazy { koin.get<AppPreferences>() }
    // Resolves the repository on every call and fails with the message when no router is active.
    fun routerId() = koin.get<RouterRepository>().getActiveRouter()?.id ?: error("Aucun routeur actif")
    /** The router's new samples joined to the history kept for it. */
    suspend fun history() = conso.sync(Consumption.decode(prefs.consoHistory(routerId())))
        .also { prefs.setConsoHistory(routerId(), Consumption.encode(it)) }
    return listOf(
        Command("conso", "enable", "hourly sampling on the router") { conso.enable() },
        Command("conso", "disable", "stops sampling (the router keeps its samples)") { conso.disable() },
        Command("conso", "sample", "takes a sample now") { conso.sampleNow() },
        Command("conso", "settings", "[quotaGb=] [cycleDay=1..28]  the quota and billing cycle") { a ->
            val cur = prefs.consoSettings(routerId())
            // An absent `quotaGb` keeps the current quota, and a value that is not a number
            // throws. For example, quotaGb=abc fails, while quotaGb=50 with no `cycleDay` keeps
            // the current cycle day.
            val next = ConsoSettings(a.opt("quotaGb")?.let { it.toDoubleOrNull() ?: throw IllegalArgumentException("quotaGb: not a number") } ?: cur.quotaGb,
                a.int("cycleDay", cur.cycleDay))
            // Settings are saved only when at least one argument was given. With none, the command
            // only shows the current settings. Any argument, even an unrelated one, triggers the
            // save.
            if (a.all.isNotEmpty()) prefs.setConsoSettings(routerId(), next)
            next
        },
        Command("conso", "report", "the cycle's consumption from the router's samples") {
            // The history is synced with the router's new samples, and the merged history is
            // written back to preferences before the report is built.
            val h = history()
            // The report date is the router's own date when it gives one, and the local current
            // date otherwise.
            Consumption.report(h, conso.wan(), conso.routerToday() ?: conso.now().date, prefs.consoSettings(routerId()))
        },
        Command("conso", "csv", "[file=<path>]  the daily history as CSV") { a ->
            val csv = Consumption.csv(history(), conso.wan())
            // With `file=`, the CSV is written there and a confirmation is returned. Otherwise the
            // CSV text itself is the result.
            a.opt("file")?.let { File(it).writeText(csv); "CSV written to $it" } ?: csv
        },
    )
}

/**
 * Progress lines from the download, install and firmware steps are collected into one list. The
 * step's final value is added last, and a failure throws from `getOrThrow`, so the lines collected
 * so far are not returned.
 */
private fun updateCommands(koin: Koin): List<Command> {
    val update by lazy { koin.get<RouterOsUpdateService>() }
    /** Runs [step] and prints its progress lines, then the state it ends on. */
    suspend fun withProgress(step: suspend (MutableList<Any>) -> Result<Any>): List<Any> =
        mutableListOf<Any>().also { log -> log += step(log).getOrThrow() }
    // `download` logs each progress report as the percent followed by the status, for example "40%
    // downloading". `install` and `firmware` log each line exactly as they receive it.
    return listOf(
        Command("update", "read", "RouterOS version, channel, firmware and packages") { update.read() },
        Command("update", "check", "asks the router for updates") { update.checkForUpdates() },
        Command("update", "channel", "channel=<long-term|stable|testing|development>") { a -> update.setChannel(a.req("channel")) },
        Command("update", "backup", "saves a dated configuration backup before updating") { update.backupBeforeUpdate() },
        Command("update", "download", "downloads the new RouterOS") { withProgress { log -> update.download { p, s -> log += "$p% $s" } } },
        Command("update", "install", "installs, reboots and waits for the router") { withProgress { log -> update.installAndWait { log += it } } },
        Command("update", "firmware", "upgrades the RouterBOARD firmware, reboots and waits") {
            // The firmware upgrade uses the same progress list as `install` and ends with the
            // state reported after the router comes back.
            withProgress { log -> update.upgradeFirmwareAndWait { log += it } }
        },
    )
}

/**
 * Each command except `status`, `add-profile` and `link-hotspot` first calls `status()` to get the
 * User Manager flavour, then makes its own call with that flavour.
 */
private fun userManagerCommands(koin: Koin): List<Command> {
    val um by lazy { koin.get<UserManagerService>() }
    suspend fun flavor() = um.status().flavor
    // `generate` defaults to 1 ticket, a length of 6 and 1 shared user, and keeps the profile
    // nullable when `profile=` is absent.
    return listOf(
        Command("usermanager", "status", "User Manager package, state and hotspot link") { um.status() },
        Command("usermanager", "users", "User Manager users") { um.users(flavor()) },
        Command("usermanager", "profiles", "User Manager profiles") { um.profiles(flavor()) },
        Command("usermanager", "sessions", "User Manager sessions") { um.sessions(flavor()) },
        Command("usermanager", "add-user", "name= password= [profile=] [shared=1] [comment=]") { a ->
            um.addUser(flavor(), a.req("name"), a.req("password"), a.opt("profile"), a.int("shared", 1), a.opt("comment").orEmpty())
        },
        Command("usermanager", "enable-user", "id=<user id>") { a -> um.setUserEnabled(flavor(), a.req("id"), true) },
        Command("usermanager", "disable-user", "id=<user id>") { a -> um.setUserEnabled(flavor(), a.req("id"), false) },
        Command("usermanager", "delete-user", "id=<user id>") { a -> um.deleteUser(flavor(), a.req("id")) },
        Command("usermanager", "delete-profile", "id=<profile id>") { a -> um.deleteProfile(flavor(), a.req("id")) },
        Command("usermanager", "generate", "count= prefix= [length=6] [samePassword=false] [profile=] [shared=1]  tickets within the month's quota") { a ->
            um.generate(flavor(), a.int("count", 1), a.req("prefix"), a.int("length", 6), a.bool("samePassword", false),
                a.opt("profile"), a.int("shared", 1))
        },
        Command("usermanager", "add-profile", "name= [validity=] [price=] [rateRx=] [rateTx=] [uptime=] [transfer=]") { a ->
            um.addProfile(a.req("name"), a.opt("validity").orEmpty(), a.opt("price").orEmpty(), UserManagerService.Limitation(
                a.opt("rateRx").orEmpty(), a.opt("rateTx").orEmpty(), a.opt("uptime").orEmpty(), a.opt("transfer").orEmpty()))
        },
        Command("usermanager", "link-hotspot", "the hotspot authenticates through the local User Manager") { um.linkHotspot() },
    )
}
