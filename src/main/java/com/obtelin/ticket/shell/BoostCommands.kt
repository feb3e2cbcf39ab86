/*
 * Shell commands of boost: net boost (diagnosis, fixes, booster), the smart tunnel and the WAN
 * guard, each on the active router as the Koin module joins the classes.
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.boost.BoostSpec
import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.TunnelSpec
import com.obtelin.ticket.data.boost.TunnelWhat
import com.obtelin.ticket.data.boost.WanGuard
import com.obtelin.ticket.data.boost.WanGuardConfig
import com.obtelin.ticket.data.repository.RouterRepository
import org.koin.core.Koin
import java.io.File

/**
 * Reads the what= option upper-cased before the enum lookup, so what=all gives ALL. Without the
 * option SITES is used, and any other word makes TunnelWhat.valueOf throw
 * IllegalArgumentException.
 */
private fun Args.what() = TunnelWhat.valueOf(opt("what")?.uppercase() ?: "SITES")

/**
 * Nothing is resolved from Koin while this list is built. Each service is fetched only when a
 * command body runs.
 */
fun boostCommands(koin: Koin): List<Command> {
    // Each call does a fresh koin.get, so a body that calls boost() twice asks Koin twice. Whether
    // that gives the same instance depends on how the module declares the class.
    fun boost() = koin.get<NetBoost>()
    fun tunnel() = koin.get<SmartTunnel>()
    fun guard() = koin.get<WanGuard>()
    return listOf(
        Command("boost", "examine", "diagnosis of the Internet link of the active router") { boost().examine() },
        Command("boost", "latency", "latency measured from the router (ms)") { boost().latency() },
        Command("boost", "rules", "firewall rules of the router that may block sites or VPNs") { boost().blockingRules() },
        Command("boost", "disable-rule", "id=<rule id>  disables one blocking rule (boost rules lists them)") { a ->
            val id = a.req("id")
            // The id is looked up in a fresh read of the blocking rules, so it must match one that
            // boost rules lists now. With no match, error() throws IllegalStateException and
            // nothing is disabled.
            boost().disableRule(boost().blockingRules().firstOrNull { it.id == id } ?: error("unknown blocking rule $id"))
        },
        Command("boost", "probe", "sites fetched from the router, then the advice") {
            // One instance serves all three calls. The probe results come first, and the advice is
            // added after them; that advice is built from those same probes and the current
            // blocking rules.
            val b = boost()
            val probes = b.probe()
            probes + b.interpret(probes, b.blockingRules())
        },
        Command("boost", "fix-mss", "MSS clamp") { boost().fixMss() },
        Command("boost", "fix-dns", "shared DNS profile (cache, servers)") { boost().fixDns() },
        Command("boost", "doh", "[on=true|false]  encrypted DNS (DoH) on or off") { a -> boost().setDoh(a.bool("on", true)) },
        Command("boost", "on", "down=<Mb/s> up=<Mb/s> [shaping=0.9]  turns the traffic booster on") { a ->
            fun mbps(n: String) = a.req(n).toDoubleOrNull() ?: throw IllegalArgumentException("$n: not a number")
            // down and up must parse as Double, or an IllegalArgumentException names the option.
            // shaping falls back to 0.9 when it is absent or not a number, so down=20 up=5 gives
            // BoostSpec(20.0, 5.0, 0.9).
            boost().boost(BoostSpec(mbps("down"), mbps("up"), a.opt("shaping")?.toDoubleOrNull() ?: 0.9))
        },
        Command("boost", "status", "traffic booster state") { boost().status() },
        Command("boost", "off", "removes the traffic booster") { boost().removeBoost() },

        Command("tunnel", "read", "file=<.conf>  reads a WireGuard .conf") { a -> SmartTunnel.parse(File(a.req("file")).readText()) },
        Command("tunnel", "apply", "file=<.conf> [what=SITES|ALL] [cats=tiktok,…] [scopes=…] [fallback=true]  installs the tunnel") { a ->
            val conf = SmartTunnel.parse(File(a.req("file")).readText())
            // The .conf is read and parsed before the router is touched. With no cats the set is
            // {tiktok}, repeated categories collapse in toSet, and fallback defaults to true.
            tunnel().apply(TunnelSpec(conf, a.what(), a.list("cats").ifEmpty { listOf("tiktok") }.toSet(),
                a.list("scopes"), a.bool("fallback", true)))
        },
        Command("tunnel", "hub", "[what=SITES|ALL] [cats=tiktok,…] [scopes=…] [fallback=true]  tunnel through the remote-access hub peer") { a ->
            tunnel().applyViaHub(a.what(), a.list("cats").ifEmpty { listOf("tiktok") }.toSet(), a.list("scopes"), a.bool("fallback", true))
        },
        Command("tunnel", "status", "tunnel state") { tunnel().status() },
        Command("tunnel", "check", "runs the tunnel guard now, then shows the state") { tunnel().checkNow(); tunnel().status() },
        Command("tunnel", "remove", "removes the tunnel") { tunnel().remove() },

        Command("wanguard", "uplinks", "Internet links of the router") { guard().uplinks() },
        Command("wanguard", "status", "guard, live state, history and health of the router") { guard().status() },
        Command("wanguard", "quality", "[client=<uplink client>]  line quality (gateway and Internet pings)") { a ->
            val ups = guard().uplinks()
            val client = a.opt("client")
            // The elvis belongs to the else branch only. Without client= the first uplink is
            // passed, which is null when the router has none, while an unmatched client= throws
            // unknown uplink.
            guard().quality(if (client == null) ups.firstOrNull() else ups.firstOrNull { it.client == client } ?: error("unknown uplink $client"))
        },
        Command("wanguard", "install", "[recover=true] [reboot=<min>] [failover=false] [primary=…] [backup=…] [gwping=true]  installs the guard") { a ->
            guard().install(WanGuardConfig(a.bool("recover", true), a.int("reboot", 0), a.bool("failover", false),
                a.opt("primary").orEmpty(), a.opt("backup").orEmpty(), a.bool("gwping", true)))
        },
        Command("wanguard", "uninstall", "removes the guard (history kept)") { guard().uninstall() },
        Command("wanguard", "clear-history", "clears the outage history") { guard().clearHistory() },
        Command("wanguard", "report", "outage report for the provider") {
            val st = guard().status()
            val identity = koin.get<RouterRepository>().getActiveRouter()?.displayIdentity().orEmpty()
            // The report uses the uplink whose client equals the configured primary, else the
            // first uplink, else null. A missing active router gives an empty identity.
            WanGuard.ispReport(identity, st.events, st.uplinks.firstOrNull { it.client == st.config?.primary } ?: st.uplinks.firstOrNull())
        },
    )
}
