/*
 * Shell commands of setup and diagnosis: router auto setup (setup …), fresh start (fresh …),
 * router doctor (doctor …) and speed doctor (speed …), all on the active router. Setup options are
 * given as `name=value` (the fields of RouterAutoSetup.Options); progress lines are printed as
 * they come and the command returns the summary.
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.doctor.FixState
import com.obtelin.ticket.data.doctor.RouterDoctor
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.setup.FreshStart
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.data.setup.routerAutoSetupWifiStep
import com.obtelin.ticket.data.speed.SpeedDoctor
import org.koin.core.Koin
import java.util.Locale

/** The client, connected to the active router. */
private suspend fun client(koin: Koin): MikrotikClient = koin.get<RouterRepository>().run { ensureConnected(); client }

/**
 * The only names options() accepts. A misspelled option fails instead of being ignored, so this
 * set has to match the fields copied below.
 */
private val OPTION_NAMES = setOf(
    "identity", "timezone", "ssid", "wifiPassword", "wifiSecurity", "hotspotName", "dnsName", "gateway",
    "configureWifi", "wan", "wanMode", "wanAddress", "wanGateway", "pppoeUser", "pppoePassword", "dnsServers",
    "bridgeName", "bridgePorts", "poolStart", "poolEnd", "hotspot", "loginBy", "hardenServices", "optimize",
    "protectDns", "backup",
)

/** [RouterAutoSetup.Options] from the `name=value` arguments; [others] are the command's own names. */
private fun options(a: Args, vararg others: String): RouterAutoSetup.Options {
    // Every name is checked before any option is built; `others` lets a caller accept names of its
    // own.
    a.all.keys.forEach { require(it in OPTION_NAMES || it in others) { "unknown option $it" } }
    // The options start from the defaults and override only the fields that were given. Enum
    // values are uppercased before valueOf, so `wanMode=pppoe` becomes PPPOE, and an unknown value
    // throws. `bridgePorts=` is present but has no items, so it gives an empty set rather than the
    // default.
    val d = RouterAutoSetup.Options()
    return d.copy(
        identity = a.opt("identity") ?: d.identity, timezone = a.opt("timezone") ?: d.timezone,
        ssid = a.opt("ssid") ?: d.ssid, wifiPassword = a.opt("wifiPassword") ?: d.wifiPassword,
        wifiSecurity = a.opt("wifiSecurity")?.let { RouterAutoSetup.WifiSecurity.valueOf(it.uppercase()) } ?: d.wifiSecurity,
        hotspotName = a.opt("hotspotName") ?: d.hotspotName, dnsName = a.opt("dnsName") ?: d.dnsName,
        gateway = a.opt("gateway") ?: d.gateway, configureWifi = a.bool("configureWifi", d.configureWifi),
        wan = a.opt("wan") ?: d.wan,
        wanMode = a.opt("wanMode")?.let { RouterAutoSetup.WanMode.valueOf(it.uppercase()) } ?: d.wanMode,
        wanAddress = a.opt("wanAddress") ?: d.wanAddress, wanGateway = a.opt("wanGateway") ?: d.wanGateway,
        pppoeUser = a.opt("pppoeUser") ?: d.pppoeUser, pppoePassword = a.opt("pppoePassword") ?: d.pppoePassword,
        dnsServers = a.opt("dnsServers") ?: d.dnsServers, bridgeName = a.opt("bridgeName") ?: d.bridgeName,
        bridgePorts = a.opt("bridgePorts")?.let { a.list("bridgePorts").toSet() } ?: d.bridgePorts,
        poolStart = a.opt("poolStart") ?: d.poolStart, poolEnd = a.opt("poolEnd") ?: d.poolEnd,
        hotspot = a.bool("hotspot", d.hotspot), loginBy = a.opt("loginBy") ?: d.loginBy,
        hardenServices = a.bool("hardenServices", d.hardenServices), optimize = a.bool("optimize", d.optimize),
        protectDns = a.bool("protectDns", d.protectDns), backup = a.bool("backup", d.backup),
    )
}

/**
 * Flattens a review into one line per fix, one per warning, and a final covered line that shows —
 * when nothing is covered.
 */
private fun review(r: RouterAutoSetup.HotspotReview): List<String> =
    r.fixes.map { "fix: ${it.note}" } + r.warnings.map { "⚠ $it" } + "covered: ${r.covered.joinToString().ifBlank { "—" }}"

fun setupCommands(koin: Koin): List<Command> = listOf(
    Command("setup", "audit", "reads the router: checks, score and readiness") {
        val a = RouterAutoSetup.audit(client(koin))
        // One headline line with the identity, version, board and score, then one line per check.
        listOf("${a.identity} · RouterOS ${a.version} · ${a.board} · score ${a.score} % · " +
            if (a.ready) "ready" else "${a.todo} to do") + a.checks.map { "${it.state} ${it.id}: ${it.detail}" }
    },
    Command("setup", "mode", "asks the router for its full device mode (confirm on the router)") {
        val c = client(koin)
        // The audit is read first because the mode request needs the router's version and the
        // features it blocks.
        val a = RouterAutoSetup.audit(c)
        RouterAutoSetup.requestAdvancedMode(c, a.version, a.blockedFeatures)
    },
    Command("setup", "plan", "[<option>=<value> …]  the ordered setup steps") { args ->
        RouterAutoSetup.plan(RouterAutoSetup.audit(client(koin)), options(args)).map { "${it.id}: ${it.title}" }
    },
    Command("setup", "apply", "[<option>=<value> …]  applies the setup steps, printing the progress") { args ->
        val o = options(args)
        val c = client(koin)
        // Progress is a fraction, so p = 0.42 prints "42 % label". Calls with a blank label print
        // nothing. The shell prints what apply returns.
        RouterAutoSetup.apply(c, RouterAutoSetup.audit(c), o) { p, label ->
            if (label.isNotBlank()) println("${(p * 100).toInt()} % $label")
        }
    },
    Command("setup", "optimize", "[<option>=<value> …]  checks the WAN link, MSS and FastTrack") { args ->
        val o = options(args)
        val c = client(koin)
        val a = RouterAutoSetup.audit(c)
        // The WAN interface comes from the option, else from the audit, else ether1. The last
        // argument is the first PPPoE client, or the WAN itself when there is none.
        val wan = o.wan ?: a.wan ?: "ether1"
        RouterAutoSetup.optimizeThroughput(c, a, o, wan, a.pppoeClients.firstOrNull() ?: wan) ?: "nothing to change"
    },
    Command("setup", "hotspot", "[repair=true]  reviews the captive portal, and repairs it with repair=true") { args ->
        val c = client(koin)
        val a = RouterAutoSetup.audit(c)
        review(RouterAutoSetup.repairHotspot(c, a.lanBridge, a.lanAddress?.substringBefore('/'), args.bool("repair", false)))
    },
    Command("setup", "bypass", "lets this admin device past the captive portal") {
        "${RouterAutoSetup.bypassConfigurator(client(koin))} binding(s) added"
    },
    Command("setup", "dns-check", "does the router resolve names?") {
        // The check has three outcomes: null means the result could not be determined.
        when (RouterAutoSetup.dnsResolves(client(koin))) { true -> "resolves"; false -> "does not resolve"; null -> "unknown" }
    },
    Command("setup", "dns-repair", "[servers=a,b]  repairs the router's DNS") { args ->
        val c = client(koin)
        // Given servers are passed on as one string; otherwise the overload without servers is
        // called.
        args.opt("servers")?.let { RouterAutoSetup.repairDns(c, it) } ?: RouterAutoSetup.repairDns(c)
    },
    Command("setup", "portal", "domain=<name>  sets the captive portal's domain (e.g. wifi.zone)") { args ->
        RouterAutoSetup.setPortalDomain(client(koin), args.req("domain"))
    },
    Command("setup", "wifi", "ssid=… wifiSecurity=open|keep|wpa wifiPassword=…  sets the router's Wi-Fi") { args ->
        val c = client(koin)
        // Uses the same option names and validation as setup apply; a null result means the Wi-Fi
        // already matches.
        routerAutoSetupWifiStep(options(args), c, RouterAutoSetup.audit(c)) ?: "nothing to change"
    },
    Command("setup", "pin-mac", "[bridge=<name>]  pins the bridge MAC address") { args ->
        val c = client(koin)
        // The audit runs only when no bridge= is given, because the elvis operator evaluates its
        // right side lazily.
        RouterAutoSetup.pinBridgeMac(c, args.opt("bridge") ?: RouterAutoSetup.audit(c).lanBridge) ?: "nothing to pin"
    },
    Command("fresh", "gateway", "wanted=<ip> [avoid=net,…]  a LAN gateway clear of the router's networks") { args ->
        val avoid = args.list("avoid").ifEmpty { RouterAutoSetup.audit(client(koin)).wanNetworks }
        // The router is audited only when avoid lists nothing, so `avoid=` with no items also
        // falls back to the router's WAN networks.
        FreshStart.pickLanGateway(args.req("wanted"), avoid)
    },
    Command("fresh", "script", "lanGateway=<ip> identity=… [timezone wan wanPort wanAddress wanGateway pppoeUser " +
        "pppoePassword dnsServers ssid wifiPassword excluded=a,b]  the rebuild script and the reset command") { args ->
        val d = FreshStart.Plan(identity = args.opt("identity").orEmpty(), timezone = "", lanGateway = args.req("lanGateway"))
        // The plan starts with an empty identity and timezone and the required LAN gateway; each
        // given argument overrides one field. excluded is always replaced and is empty when
        // absent.
        val plan = d.copy(
            timezone = args.opt("timezone") ?: d.timezone, wanPort = args.opt("wanPort") ?: d.wanPort,
            wan = args.opt("wan")?.let { FreshStart.Wan.valueOf(it.uppercase()) } ?: d.wan,
            wanAddress = args.opt("wanAddress") ?: d.wanAddress, wanGateway = args.opt("wanGateway") ?: d.wanGateway,
            pppoeUser = args.opt("pppoeUser") ?: d.pppoeUser, pppoePassword = args.opt("pppoePassword") ?: d.pppoePassword,
            dnsServers = args.opt("dnsServers") ?: d.dnsServers, ssid = args.opt("ssid") ?: d.ssid,
            wifiPassword = args.opt("wifiPassword") ?: d.wifiPassword, excluded = args.list("excluded").toSet(),
        )
        // The reset command for FreshStart.SCRIPT_FILE is appended after the rebuild script.
        FreshStart.script(plan) + FreshStart.resetCommand(FreshStart.SCRIPT_FILE)
    },
    Command("fresh", "internet-port", "the router port that Internet comes in on") {
        // The found port is a pair, printed as "first: second".
        FreshStart.locateInternetPort(client(koin))?.let { "${it.first}: ${it.second}" } ?: "not found"
    },
    Command("fresh", "pc-port", "[mac=…] [ip=…]  the router port this PC is plugged into") { args ->
        FreshStart.portOf(client(koin), args.opt("mac"), args.opt("ip")) ?: "not found"
    },
    Command("doctor", "examine", "checks the router: findings, score and headline") {
        val c = koin.get<RouterDoctor>().examine()
        // A finding's fix label is shown only when the finding is a problem.
        listOf("${c.headline} · score ${c.score}") + c.findings.map { f ->
            "${f.health} ${f.id}: ${f.title} — ${f.detail}" + (f.fix?.takeIf { f.problem }?.let { " [${it.label}]" } ?: "")
        }
    },
    Command("doctor", "repair", "[ids=a,b]  repairs the chosen findings (default: those fixable in one click)") { args ->
        val doctor = koin.get<RouterDoctor>()
        // The progress callback gets the whole step list each time. `seen` keeps each step's last
        // state, so a step prints only when its state changes and is not PENDING. Example: step A
        // arrives as PENDING (recorded, not printed), then in another state (printed once), then
        // in that same state again (skipped).
        val seen = HashMap<String, FixState>()
        // With ids= only those findings are repaired; without it null is passed and repair chooses
        // its own default set.
        val r = doctor.repair(doctor.examine(), args.opt("ids")?.let { args.list("ids").toSet() }) { steps ->
            steps.filter { seen.put(it.id, it.state) != it.state && it.state != FixState.PENDING }
                .forEach { println("${it.state} ${it.title} ${it.detail}".trim()) }
        }
        // The step lines are followed by the healed findings and the remaining finding ids, each
        // shown as — when empty.
        r.steps.map { "${it.state} ${it.title}: ${it.detail}" } +
            "healed: ${r.healed.joinToString().ifBlank { "—" }}" +
            "remaining: ${r.remaining.joinToString { it.id }.ifBlank { "—" }}"
    },
    Command("doctor", "ping", "address=<host> [count=3]  pings from the router") { args ->
        val p = koin.get<RouterDoctor>().ping(args.req("address"), args.int("count", 3))
        "${p.received}/${p.sent} received · ${p.loss} % loss" + (p.avgMs?.let { " · $it ms" } ?: "") +
            (p.error?.let { " · $it" } ?: "")
    },
    Command("speed", "diagnose", "[measure=false]  why the router is slow: findings and score") { args ->
        val r = koin.get<SpeedDoctor>().diagnose(args.bool("measure", true))
        // Locale.ROOT keeps a decimal point, so 12.34 prints as 12.3 Mb/s on any system locale.
        listOf("${r.board} · cpu ${r.cpuLoad} % × ${r.cpuCount} · WAN ${r.wan ?: "?"} ${r.wanRate} · " +
            "${r.measuredMbps?.let { "%.1f Mb/s".format(Locale.ROOT, it) } ?: "not measured"} · score ${r.score}") +
            r.findings.map { f -> "${f.level} ${f.id}: ${f.title} — ${f.detail}" + (f.fixLabel?.let { " [$it]" } ?: "") }
    },
    Command("speed", "measure", "[bytes=10000000]  the router downloads a test file and times it") { args ->
        koin.get<SpeedDoctor>().measureDownload(args.int("bytes", 10_000_000))?.let { "%.1f Mb/s".format(Locale.ROOT, it) } ?: "measure failed"
    },
    Command("speed", "fix", "id=<finding id>  applies the fix of one finding") { args ->
        val doctor = koin.get<SpeedDoctor>()
        // Diagnosed without the download, so a fix runs quickly. An unknown id fails with "no
        // finding …" before anything changes.
        val r = doctor.diagnose(measure = false)
        val f = r.findings.firstOrNull { it.id == args.req("id") } ?: error("no finding ${args.req("id")}")
        doctor.fix(f, r)
    },
    Command("speed", "open-band", "applies every bandwidth fix of the diagnosis (FastTrack left out)") {
        val doctor = koin.get<SpeedDoctor>()
        // The result splits into a count of applied fixes, printed first, and one line per
        // failure.
        val (ok, failed) = doctor.openFullBand(doctor.diagnose(measure = false))
        listOf("$ok fixed") + failed
    },
)
