/*
 * Generates the router-side script for a WAN watchdog, plus helpers around it. guardScript
 * assembles RouterOS script text whose state lives in :global variables, so each run continues the
 * counts of the previous one. That script probes connectivity and pins host routes for per-uplink
 * probes. It also raises or restores the primary's distance for failover, diagnoses the cause of
 * an outage, and climbs a recovery ladder keyed on the failure count. parseConfig and
 * configComment read and write the settings as a key=value comment, and parsePing and usefulLog
 * turn API rows into a PathQuality and a short translated log.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps

class WanGuard(private val ops: RouterOps) {

    companion object {
        /**
         * Interface names are spliced into the script text, so only letters, digits and . _ < > -
         * are accepted; a space, quote, semicolon or $ makes the require in guardScript throw.
         */
        private val SAFE = Regex("""^[A-Za-z0-9._<>-]+$""")
        private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec")

        /**
         * Le script de la sentinelle.
         *  - Recovery échelonné : renouvellement DHCP/PPPoE → relance du port
         *    → (réalimentation PoE) → redémarrage du routeur.
         *  - Accès Internet sur demande : si le principal meurt ET que la
         *    sonde du secours répond, distance du principal ↑ + alerte —
         *    le trafic bascule SEUL sans qu'on clique.
         *  - Quand le principal revient : remise à la normale.
         *  - Compteurs en globales (mémoire vive).
         *  - :global + set/get = pas d'erreur de portée d'un cycle à l'autre.
         */
        fun guardScript(cfg: WanGuardConfig, pri: Uplink, backup: Uplink?): String {
            // Defense en profondeur : les noms deviennent ici du code de script.
            listOf(pri.client, pri.port, backup?.client ?: "", backup?.port ?: "")
                .filter { it.isNotBlank() }
                .forEach { require(it.matches(SAFE)) { "nom d'interface non pris en charge : $it" } }
            // Failover logic is emitted only when it is enabled and both uplinks allow it; with no
            // backup, the script only watches and recovers the primary.
            val fo = cfg.failover && backup != null && pri.canFailover && backup.canFailover
            val s = StringBuilder()
            // Compteurs conservés d'une exécution à l'autre : variables globales.
            s.append(":global jpcWanFail; :global jpcWanCause; :global jpcWanT0; ")
            s.append(":global jpcWanD0; :global jpcWanAct; :global jpcWanMicro; ")
            s.append(":global jpcWanPri; :global jpcWanBack; :global jpcTgMsg; ")
            // Globals are untyped after a boot; forcing the counters to 0 lets the later
            // arithmetic and comparisons work on the very first run.
            s.append(":if ([:typeof \$jpcWanFail] != \"num\") do={:set jpcWanFail 0}; ")
            s.append(":if ([:typeof \$jpcWanMicro] != \"num\") do={:set jpcWanMicro 0}; ")
            s.append(":if ([:typeof \$jpcWanPri] != \"num\") do={:set jpcWanPri 0}; ")
            s.append(":if ([:typeof \$jpcWanBack] != \"num\") do={:set jpcWanBack 0}; ")
            // Internet counts as up if either target answers one ping; the second target is tried
            // only while ok is still 0.
            s.append(":local ok 0; :foreach t in={\"1.1.1.1\";\"8.8.8.8\"} do={")
            s.append(":if (\$ok = 0) do={:if ([/ping \$t count=1] > 0) do={:set ok 1}}}; ")

            if (fo) {
                // Routes /32 des sondes, chacune via la passerelle de son accès.
                for ((u, tag, host) in listOf(
                    Triple(pri, "jpc-wan-sonde1", "9.9.9.9"),
                    Triple(backup!!, "jpc-wan-sonde2", "149.112.112.112"),
                )) {
                    // Each probe host gets a /32 route through its own uplink's gateway, so the
                    // two pings below test each path separately whatever the default route is. The
                    // route is added when missing and its gateway is rewritten when it has
                    // changed; errors are swallowed so a missing gateway never aborts the run.
                    s.append(":do {:local g [:tostr ${gwExpr(u)}]; ")
                    s.append(":local r [/ip route find comment=${'"'}$tag${'"'}]; ")
                    s.append(":if ([:len \$g] > 0) do={:if ([:len \$r] = 0) do={")
                    s.append("/ip route add dst-address=$host/32 gateway=\$g comment=${'"'}$tag${'"'}} else={")
                    s.append(":if ([:tostr [/ip route get [:pick \$r 0] gateway]] != \$g) do={")
                    s.append("/ip route set \$r gateway=\$g}}}} on-error={}; ")
                }
                // jpcWanPri counts consecutive runs where the primary probe failed, and jpcWanBack
                // counts consecutive runs where it answered; each one resets the other.
                s.append(":local p1 [/ping 9.9.9.9 count=1]; :local p2 [/ping 149.112.112.112 count=1]; ")
                s.append(":if (\$p1 = 0) do={:set jpcWanPri (\$jpcWanPri + 1); :set jpcWanBack 0} else={")
                s.append(":set jpcWanBack (\$jpcWanBack + 1); :set jpcWanPri 0}; ")
                // onb is true once the primary's distance is above 2, meaning the switch below was
                // already applied; if the read fails it stays false.
                s.append(":local onb false; :do {:set onb (${distGet(pri)} > 2)} on-error={}; ")
                // The switch happens after 3 straight primary failures, and only if the backup
                // probe answers, by raising the primary's distance to 5. Returning needs 6
                // straight successes, so a flapping link does not bounce traffic back and forth.
                s.append(":if (!\$onb and \$jpcWanPri >= 3 and \$p2 > 0) do={")
                s.append(":do {${distSet(pri, 5)}} on-error={}; ")
                s.append(":log warning \"jpc-wan: bascule sur l'acces de secours\"; ")
                s.append(hist("([/system clock get date] . \" \" . [/system clock get time] . \"|0|bascule|${backup!!.client}\")"))
                s.append("; ")
                s.append(tg("\"Internet: bascule sur l'acces de secours (${backup.client})\""))
                s.append("}; ")
                s.append(":if (\$onb and \$jpcWanBack >= 6) do={:do {${distSet(pri, 1)}} on-error={}; ")
                s.append(":log warning \"jpc-wan: retour sur l'acces principal\"; ")
                s.append(hist("([/system clock get date] . \" \" . [/system clock get time] . \"|0|retour|${pri.client}\")"))
                s.append("}; ")
            }

            // On the first failed run, the outage start is stamped with uptime for the duration
            // and with clock date and time for the history, and the last action is cleared.
            s.append(":if (\$ok = 0) do={:set jpcWanFail (\$jpcWanFail + 1); ")
            s.append(":if (\$jpcWanFail = 1) do={:set jpcWanT0 [/system resource get uptime]; ")
            s.append(":set jpcWanD0 ([/system clock get date] . \" \" . [/system clock get time]); ")
            s.append(":set jpcWanAct \"\"; :log warning \"jpc-wan: internet coupe\"}; ")
            // Diagnostic de la cause au 1er et au 3e échec consécutif.
            s.append(":if (\$jpcWanFail = 1 or \$jpcWanFail = 3) do={:local c \"fai\"; :do {")
            if (pri.port.isNotBlank())
                s.append(":if ([:len [/interface find name=${q(pri.port)}]] > 0) do={")
                    .append(":if (![/interface get [find name=${q(pri.port)}] running]) do={:set c \"lien\"}}; ")
            when (pri.kind) {
                "dhcp" -> s.append(":if (\$c = \"fai\") do={:if ([/ip dhcp-client get [find interface=${q(pri.client)}] status] != \"bound\") do={:set c \"dhcp\"}}; ")
                "pppoe" -> s.append(":if (\$c = \"fai\") do={:if (![/interface get [find name=${q(pri.client)}] running]) do={:set c \"pppoe\"}}; ")
            }
            // The gateway ping is skipped for PPPoE, and it uses two pings so a single lost packet
            // does not blame the gateway.
            if (cfg.gatewayPings && pri.kind != "pppoe") {
                s.append(":if (\$c = \"fai\") do={:local gw [:tostr ${gwExpr(pri)}]; ")
                s.append(":if ([:len \$gw] > 0) do={:if ([/ping \$gw count=2] = 0) do={:set c \"passerelle\"}}}; ")
            }
            s.append("} on-error={}; :set jpcWanCause \$c}} else={")
            // A single failed run followed by success is only counted as a micro-outage, with no
            // history or alert. Longer outages record their duration from jpcWanT0, the cause and
            // the last action.
            s.append(":if (\$jpcWanFail > 0) do={:if (\$jpcWanFail = 1) do={:set jpcWanMicro (\$jpcWanMicro + 1)} else={")
            s.append(":local dur ([/system resource get uptime] - \$jpcWanT0); ")
            s.append(hist("(\$jpcWanD0 . \"|\" . [:tostr \$dur] . \"|\" . \$jpcWanCause . \"|\" . \$jpcWanAct)"))
            s.append("; :log warning (\"jpc-wan: internet revenu apres \" . [:tostr \$dur] . ")
            s.append("\" (\" . \$jpcWanCause . \")\"); ")
            s.append(tg("\"Internet revenu apres \" . [:tostr \$dur] . \" (cause: \" . \$jpcWanCause . \")\""))
            s.append("}; ")
            // Every recovery flushes the DNS cache and resets jpcWanFail, so the next outage
            // restarts the ladder from step 1.
            s.append(":do {/ip dns cache flush} on-error={}; :set jpcWanFail 0}}; ")

            if (cfg.recover) {
                // With failover, the ladder follows primary-probe failures, because general
                // connectivity may stay up through the backup; otherwise it follows the general
                // failure count.
                val f = if (fo) "\$jpcWanPri" else "\$jpcWanFail"
                val renew = when (pri.kind) {
                    "dhcp" -> "/ip dhcp-client release [find interface=${q(pri.client)}]"
                    "pppoe" -> "/interface pppoe-client disable [find name=${q(pri.client)}]; :delay 2s; " +
                            "/interface pppoe-client enable [find name=${q(pri.client)}]"
                    else -> ""
                }
                if (renew.isNotBlank())
                    // Renewal fires at step 3 and then every 60 runs past 18, e.g. 60, 120, 180.
                    // DHCP is released, while PPPoE is disabled and then re-enabled 2 s later.
                    s.append(":if ($f = 3 or ($f > 18 and ($f % 60) = 0)) do={:do {$renew} on-error={}; ")
                        .append(":set jpcWanAct \"renouvellement\"; ")
                        .append(":log warning \"jpc-wan: renouvellement de l'acces\"}; ")
                // The port is bounced at step 9 only for Ethernet uplinks, and never when it is
                // also the backup's port, which would cut the backup too; the on-error branch
                // re-enables the port if a step after the disable failed.
                if (pri.ether && pri.port.isNotBlank() && pri.port != backup?.port)
                    s.append(":if ($f = 9) do={:do {/interface disable [find name=${q(pri.port)}]; ")
                        .append(":delay 3s; /interface enable [find name=${q(pri.port)}]} ")
                        .append("on-error={/interface enable [find name=${q(pri.port)}]}; ")
                        .append(":set jpcWanAct \"relance-port\"; ")
                        .append(":log warning \"jpc-wan: relance du port ${pri.port}\"}; ")
                // At step 18 the port's PoE output is power-cycled for 5 s.
                if (pri.poe && pri.port.isNotBlank())
                    s.append(":if ($f = 18) do={:do {/interface ethernet poe power-cycle ")
                        .append("[find name=${q(pri.port)}] duration=5s} on-error={}; ")
                        .append(":set jpcWanAct \"poe\"; ")
                        .append(":log warning \"jpc-wan: antenne realimentee (PoE)\"}; ")
                if (cfg.rebootAfterMin > 0) {
                    // The reboot threshold is counted in failed runs, six per configured minute,
                    // so 5 minutes gives n = 30. It always uses jpcWanFail and fires once, on the
                    // exact count; the 30 min uptime check keeps a freshly booted router from
                    // rebooting again at once.
                    val n = cfg.rebootAfterMin * 6
                    s.append(":if (\$jpcWanFail = $n and [/system resource get uptime] > 30m) do={")
                        .append(":log warning \"jpc-wan: redemarrage du routeur apres ${cfg.rebootAfterMin} min sans internet\"; ")
                    s.append(hist("(\$jpcWanD0 . \"|\" . [:tostr ([/system resource get uptime] - \$jpcWanT0)] . \"|\" . \$jpcWanCause . \"|reboot\")"))
                    s.append("; :delay 2s; /system reboot}; ")
                }
            }
            return s.toString().replace("¤", "$")
        }

        /**
         * Waits 20 s, then records a "redemarrage" history entry with a duration of 0.
         */
        fun bootScript(): String =
            ":delay 20s; ${hist("([/system clock get date] . \" \" . [/system clock get time] . \"|0|redemarrage|\")")}"
                .replace("¤", "$")

        // ── Lecture de la config (depuis le commentaire de la sentinelle) ─────

        fun parseConfig(comment: String): WanGuardConfig? {
            // Only comments carrying the marker are read; anything else returns null, meaning no
            // configuration.
            if (!comment.startsWith("jpc-wan-guard")) return null
            // Keys are single word characters and values run up to the next space, so "r=1 b=5"
            // gives r→1 and b→5; a repeated key keeps its last value.
            val m = Regex("""(\w)=([^ ]*)""").findAll(comment)
                .associate { it.groupValues[1] to it.groupValues[2] }
            // Missing keys fall back to off, 0 or empty, except gatewayPings, which stays on
            // unless g=0.
            return WanGuardConfig(
                recover = m["r"] == "1",
                rebootAfterMin = m["b"]?.toIntOrNull() ?: 0,
                failover = m["f"] == "1",
                primary = m["p"].orEmpty(),
                backup = m["s"].orEmpty(),
                gatewayPings = m["g"] != "0",
            )
        }

        /**
         * Writes the exact format parseConfig reads back; primary and backup must contain no
         * spaces, or parsing cuts them at the first one.
         */
        fun configComment(c: WanGuardConfig): String =
            "jpc-wan-guard r=${if (c.recover) 1 else 0} b=${c.rebootAfterMin} " +
                "f=${if (c.failover) 1 else 0} p=${c.primary} s=${c.backup} g=${if (c.gatewayPings) 1 else 0}"

        fun parsePing(rows: List<Map<String, String>>, target: String): PathQuality {
            // The summary row is the last one with a sent field. Without it, sent is the row count
            // and received is the number of rows with a time, e.g. 4 rows with 3 times give 3 of
            // 4.
            val last = rows.lastOrNull { it["sent"] != null }
            val sent = last?.get("sent")?.toIntOrNull() ?: rows.size
            val recv = last?.get("received")?.toIntOrNull() ?: rows.count { it["time"] != null }
            return PathQuality(target, sent, recv,
                NetBoost.pingMs(last?.get("avg-rtt")),
                NetBoost.pingMs(last?.get("min-rtt")),
                NetBoost.pingMs(last?.get("max-rtt")))
        }

        /** Journal épuré : garde ce qui concerne la connexion seulement. */
        fun usefulLog(rows: List<Map<String, String>>, ports: Set<String>): List<String> =
            rows.filter { r ->
                val m = r["message"].orEmpty()
                val t = r["topics"].orEmpty()
                // A row is kept when it is a watchdog message, a link change on one of the given
                // ports, a DHCP lost/bound/deconfigured event, any PPPoE topic, a reboot, or a
                // power failure; only the last 40 are kept.
                m.startsWith("jpc-wan") ||
                    ports.any { m.startsWith("$it link") } ||
                    (t.contains("dhcp") && (m.contains("lost") || m.contains("bound") ||
                        m.contains("deconfigured"))) ||
                    t.contains("pppoe") || m.contains("rebooted") ||
                    (m.lowercase().contains("power") && m.lowercase().contains("fail"))
            }.takeLast(40).map {
                // The watchdog prefix is dropped and common messages are translated; the time is
                // then put in front, separated by two spaces.
                val m = (it["message"] ?: "").replace("jpc-wan: ", "")
                    .replace("link down", "lien coupé")
                    .replace("link up", "lien rétabli")
                    .replace("internet coupe", "Internet coupé")
                    .replace("internet revenu apres", "Internet revenu après")
                (it["time"] ?: "") + "  " + m
            }
    }
}
