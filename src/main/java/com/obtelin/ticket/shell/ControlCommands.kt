/*
 * Shell commands of control: anti-share, data regulator, Telegram alerts (sent by the router
 * itself), ticket purge and traffic monitor, each on the active router as the Koin module joins
 * the classes.
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.control.AntiShare
import com.obtelin.ticket.data.control.DataRegulator
import com.obtelin.ticket.data.control.RegulatorConfig
import com.obtelin.ticket.data.control.TelegramAlerts
import com.obtelin.ticket.data.control.TelegramConfig
import com.obtelin.ticket.data.control.TicketPurge
import com.obtelin.ticket.data.control.TrafficMonitor
import kotlinx.coroutines.delay
import org.koin.core.Koin

/**
 * stale=none gives null; any other value goes through int with 30 as the default. So no option
 * gives 30 and stale=10 gives 10, passed to scan as is.
 */
private fun Args.stale(): Int? = if (opt("stale") == "none") null else int("stale", 30)

/**
 * Services are fetched from Koin each time a body calls one of the local functions below, never
 * while the list is built.
 */
fun controlCommands(koin: Koin): List<Command> {
    fun share() = koin.get<AntiShare>()
    fun regulator() = koin.get<DataRegulator>()
    fun telegram() = koin.get<TelegramAlerts>()
    fun purge() = koin.get<TicketPurge>()
    // The defaults in each body match the bracketed values in the help texts. Examples are
    // budget=100 and reset=1 for regulator install, and daily=20:00:00 and low=20 for telegram
    // install.
    return listOf(
        Command("antishare", "status", "TTL, detection, device lock, sharers, exempt relays, locked tickets") { share().status() },
        Command("antishare", "ttl-on", "[detect=true]  forced TTL towards the clients, with sharer detection") { a -> share().enableTtl(a.bool("detect", true)) },
        Command("antishare", "ttl-off", "removes the TTL rules and the detection") { share().removeTtl() },
        Command("antishare", "exempt", "address=<ip>  exempts a trusted relay") { a -> share().exempt(a.req("address")) },
        Command("antishare", "unexempt", "address=<ip>  removes an exemption") { a -> share().unexempt(a.req("address")) },
        Command("antishare", "kick", "ip=<ip>  disconnects the hotspot user of this address") { a -> share().kick(a.req("ip")) },
        Command("antishare", "lock-on", "device lock per ticket") { share().enableDeviceLock() },
        Command("antishare", "lock-off", "[keep=false]  removes the device lock (keep=true keeps the recorded devices)") { a ->
            share().removeDeviceLock(a.bool("keep", false))
        },
        Command("antishare", "reset", "user=<ticket>  frees the devices of a ticket") { a -> share().resetDevices(a.req("user")) },

        Command("regulator", "status", "data regulator state") { regulator().status() },
        Command("regulator", "install", "[budget=100] [reset=1] [eco=3M] [crit=512k]  installs the regulator") { a ->
            regulator().install(RegulatorConfig(a.int("budget", 100), a.int("reset", 1), a.opt("eco") ?: "3M", a.opt("crit") ?: "512k"))
        },
        Command("regulator", "used", "gb=<GB>  sets the counter of the current cycle") { a ->
            regulator().setUsedGb(a.req("gb").toDoubleOrNull() ?: throw IllegalArgumentException("gb: not a number"))
        },
        Command("regulator", "remove", "removes the regulator") { regulator().remove() },

        Command("telegram", "install", "token=<bot token> chat=<chat id> [daily=20:00:00] [internet=true] [reboot=true] [sharing=true] [low=20]  alerts sent by the router") { a ->
            telegram().install(TelegramConfig(a.req("token"), a.req("chat"), a.opt("daily") ?: "20:00:00",
                a.bool("internet", true), a.bool("reboot", true), a.bool("sharing", true), a.int("low", 20)))
        },
        Command("telegram", "status", "Telegram alerts state") { telegram().status() },
        Command("telegram", "test", "the router sends a test message") { telegram().testFromRouter() },
        Command("telegram", "remove", "removes the Telegram alerts") { telegram().remove() },

        Command("purge", "scan", "[stale=30|none] [disabled=false]  tickets to purge") { a ->
            val s = purge().scan(a.stale(), a.bool("disabled", false))
            // The candidate entries are followed by one summary line, for example 3 of 40
            // ticket(s) to purge · auto purge off.
            s.candidates + "${s.candidates.size} of ${s.total} ticket(s) to purge · auto purge ${if (s.autoInstalled) "on" else "off"}"
        },
        Command("purge", "run", "[stale=30|none] [disabled=false] [names=a,b]  purges the scanned tickets (only the named ones with names=)") { a ->
            val names = a.list("names")
            // The tickets are scanned again at run time with the same filters, so only current
            // candidates are purged. Without names= all of them go, and named tickets that are not
            // candidates are ignored.
            purge().purge(purge().scan(a.stale(), a.bool("disabled", false)).candidates.filter { names.isEmpty() || it.name in names })
        },
        Command("purge", "auto-on", "[at=03:30:00]  daily purge by the router") { a -> purge().installAuto(a.opt("at") ?: "03:30:00") },
        Command("purge", "auto-off", "stops the daily purge") { purge().removeAuto() },

        Command("traffic", "sample", "[wait=1000]  WAN and per-client rates over wait ms") { a ->
            val m = koin.get<TrafficMonitor>()
            // One TrafficMonitor instance serves both calls. The first sample's result is
            // discarded, and the reported one is taken wait milliseconds later, 1000 by default.
            m.sample()
            delay(a.int("wait", 1000).toLong())
            val s = m.sample()
            // One WAN line comes first, showing ? when the CPU value is null. Then comes one line
            // per client, with every rate formatted by TrafficMonitor.human.
            listOf("WAN ${s.wan}: ↓ ${TrafficMonitor.human(s.wanDownBps)} ↑ ${TrafficMonitor.human(s.wanUpBps)} · " +
                "${s.activeCount} active · CPU ${s.cpu ?: "?"} %") +
                s.clients.map { "${it.label} ${it.ip} (${it.kind}): ↓ ${TrafficMonitor.human(it.downBps)} ↑ ${TrafficMonitor.human(it.upBps)}" }
        },
    )
}
