/*
 * Turns periodic router readings into per-day byte totals and reports built from them. Buffer
 * lines are parsed into samples. `ingest` compares each sample with the one before it, picks
 * either the counter rise or the full counter after a reboot, and spreads that amount across the
 * calendar days between the two readings. The result is a history keyed by day.
 * `ConsoHistory.last` carries the newest sample from one `ingest` call to the next, so each new
 * batch is diffed against it. `encode`/`decode` persist the history. `report`, `csv` and
 * `dayTotal` summarise it by billing cycle.
 */
package com.obtelin.ticket.data.conso

import com.obtelin.ticket.data.access.TempAccess
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/**
 * Comptage de consommation internet MikroTik. Un script mis en planifié relève
 * périodiquement les octets des interfaces actives et des forfaits (profils).
 *
 * Comme un compteur remet à zéro lors d'un redémarrage, ce moteur accumule la
 * consommation PAR JOUR : entre deux relevés il additionne la hausse des
 * compteurs ; après un reboot, il compte le total du nouveau compteur.
 */
object Consumption {

    /** Nom du planifié de relevé sur le routeur. */
    const val SCHED: String = "jpc-conso"
    /** Script tampon des relevés (une ligne par relevé). */
    const val DATA: String = "jpc-conso-data"

    /** Taille max du buffer sur le routeur. */
    const val MAX_BUFFER = 40_000
    /** Jours conservés dans l'historique embarqué sur le téléphone. */
    const val KEEP_DAYS = 400

    /**
     * Script de relevé : note les compteurs des interfaces **running** ayant du
     * trafic + les octets par forfait hotspot (utilisateurs et sessions actives),
     * et ajoute la ligne à [DATA] en ne gardant que les dernières lignes dans la
     * limite [MAX_BUFFER]. Le téléphone agrège.
     *
     * Ligne : date time|up=<uptime>|i:<iface>=<rx>/<tx>…|p:<forfait>=<octets>…
     */
    val SAMPLE_SCRIPT: String = (
        ":local d [/system clock get date]; :local t [/system clock get time]; " +
        // ligne de relevé
        ":local l (¤d . \" \" . ¤t . \"|up=\" . [/system resource get uptime]); " +
        // interfaces actives avec trafic
        ":foreach i in=[/interface find where running=yes] do={:local rx [/interface get ¤i rx-byte]; " +
        ":local tx [/interface get ¤i tx-byte]; " +
        ":if ((¤rx + ¤tx) > 0) do={:set l (¤l . \"|i:\" . [/interface get ¤i name] . \"=\" . ¤rx . \"/\" . ¤tx)}}; " +
        // forfaits hotspot : compteurs des utilisateurs
        ":local pr [:toarray \"\"]; " +
        ":foreach u in=[/ip hotspot user find] do={:local p [/ip hotspot user get ¤u profile]; " +
        ":local b ([/ip hotspot user get ¤u bytes-in] + [/ip hotspot user get ¤u bytes-out]); " +
        ":if ([:typeof (¤pr->¤p)] = \"nothing\") do={:set (¤pr->¤p) ¤b} else={:set (¤pr->¤p) ((¤pr->¤p) + ¤b)}}; " +
        // + sessions actives
        ":foreach a in=[/ip hotspot active find] do={:local n [/ip hotspot active get ¤a user]; " +
        ":local u [/ip hotspot user find where name=¤n]; " +
        ":if ([:len ¤u] > 0) do={:local p [/ip hotspot user get ¤u profile]; " +
        ":local b ([/ip hotspot active get ¤a bytes-in] + [/ip hotspot active get ¤a bytes-out]); " +
        ":if ([:typeof (¤pr->¤p)] = \"nothing\") do={:set (¤pr->¤p) ¤b} else={:set (¤pr->¤p) ((¤pr->¤p) + ¤b)}}}; " +
        ":foreach k,v in=¤pr do={:if (¤v > 0) do={:set l (¤l . \"|p:\" . ¤k . \"=\" . ¤v)}}; " +
        // écrire dans le buffer
        ":local s [/system script find where name=\"jpc-conso-data\"]; " +
        ":if ([:len ¤s] = 0) do={/system script add name=\"jpc-conso-data\" source=¤l comment=\"ObteLin : releves de consommation (ne pas modifier)\"} " +
        "else={:local src [/system script get ¤s source]; :set src (¤src . \"\\n\" . ¤l); " +
        // garder les DERNIERS relevés dans la limite
        ":while ([:len ¤src] > 40000) do={:local p [:find ¤src \"\\n\"]; " +
        ":if ([:typeof ¤p] = \"num\") do={:set src [:pick ¤src (¤p + 1) [:len ¤src]]} else={:set src ¤l}}; " +
        "/system script set ¤s source=¤src}"
        ).replace("¤", "\$")

    /** "3w1d05:06:07" / "50m0s" / "12:03:05" → secondes. */
    fun parseUptime(v: String): Long {
        // Total seconds, built from an optional h:mm:ss clock part plus any number-and-unit parts.
        var s = 0L
        Regex("(\\d+):(\\d{2}):(\\d{2})").find(v)?.let {
            s += it.groupValues[1].toLong() * 3600 + it.groupValues[2].toLong() * 60 +
                it.groupValues[3].toLong()
        }
        // The clock part is removed before scanning for units, so it is counted only once. For
        // example, "3w1d05:06:07" gives 18367 from the clock plus 1900800 from "3w1d", which is
        // 1919167.
        for (m in Regex("(\\d+)([wdhms])").findAll(v.replace(Regex("\\d+:\\d{2}:\\d{2}"), ""))) {
            // Any unit letter other than w, d, h or m is seconds, so "50m0s" gives 3000.
            s += m.groupValues[1].toLong() * when (m.groupValues[2]) {
                "w" -> 604800; "d" -> 86400; "h" -> 3600; "m" -> 60; else -> 1
            }
        }
        return s
    }

    /** Parse une ligne de relevé. */
    fun parseLine(line: String): ConsoSample? {
        // Field 0 is "date time". The other fields are key=value pairs: up, i:<iface>, p:<plan>.
        val parts = line.trim().split('|')
        if (parts.size < 2) return null
        // Both the date and the time token must be present and readable, or the whole line is
        // rejected.
        val dt = TempAccess.parseRouterDateTime(parts[0].trim().split(' ')
            .let { if (it.size < 2) return null else it[0] },
            parts[0].trim().split(' ').let { if (it.size < 2) return null else it[1] })
            ?: return null
        var up = -1L
        val c = mutableMapOf<String, Long>()
        for (p in parts.drop(1)) {
            val k = p.substringBefore('=')
            // A field without '=' gets an empty value, which then fails the number parsing below.
            val v = p.substringAfter('=', "")
            when {
                k == "up" -> up = parseUptime(v)
                k.startsWith("i:") -> {
                    val a = v.split('/')
                    // An unreadable rx drops just this interface. A missing or bad tx counts as 0.
                    val rx = a.getOrNull(0)?.toLongOrNull() ?: continue
                    val tx = a.getOrNull(1)?.toLongOrNull() ?: 0L
                    // "i:ether1=1000/200" is stored as i:ether1:rx=1000 and i:ether1:tx=200, so
                    // each direction is diffed on its own.
                    c["$k:rx"] = rx; c["$k:tx"] = tx
                }
                k.startsWith("p:") -> v.toLongOrNull()?.let { c[k] = it }
            }
        }
        // A line without a readable up= field is rejected, because reboot detection in ingest
        // needs the uptime.
        if (up < 0) return null
        return ConsoSample(dt, up, c)
    }

    /** Parse tout un buffer de relevés. */
    fun parseBuffer(src: String): List<ConsoSample> =
        src.lines().mapNotNull { parseLine(it) }.sortedBy { it.at }

    /** epoch (s) d'un horodatage routeur, lu en UTC. */
    private fun epoch(dt: LocalDateTime): Long = dt.toInstant(TimeZone.UTC).epochSeconds

    /** Répartit `bytes` du delta (a→b) sur les jours couverts, au prorata du
     *  temps. Un delta sur un seul jour va tout à ce jour. */
    private fun spread(a: LocalDateTime, b: LocalDateTime, bytes: Long,
                       into: MutableMap<LocalDate, MutableMap<String, Long>>, key: String) {
        // Zero or negative amounts add nothing to any day.
        if (bytes <= 0) return
        val d0 = a.date; val d1 = b.date
        val days = d0.daysUntil(d1)
        // When both readings fall on the same day (or b's date is not later), the whole amount
        // goes to b's day.
        if (days <= 0) {
            into.getOrPut(d1) { mutableMapOf() }.merge(key, bytes) { x, y -> x + y }
            return
        }
        // The span is kept at 1 second or more so the proportional split below never divides by
        // zero.
        val t0 = epoch(a); val span = (epoch(b) - t0).coerceAtLeast(1)
        var left = bytes
        var cur = a
        for (i in 0..days) {
            // Every day except the last ends at the next midnight. The last day ends at b.
            val end = if (i == days) b else LocalDateTime(cur.date.plus(1, DateTimeUnit.DAY),
                LocalTime(0, 0))
            // The last day takes whatever is left, so the parts always add up to exactly `bytes`
            // despite truncation. For example, 4000 bytes from 22:00 to 02:00 gives 7200/14400 of
            // 4000 = 2000 to the first day and the remaining 2000 to the next.
            val part = if (i == days) left
                       else (bytes.toDouble() * (epoch(end) - epoch(cur)) / span).toLong()
            into.getOrPut(cur.date) { mutableMapOf() }.merge(key, part) { x, y -> x + y }
            left -= part
            cur = end
        }
    }

    /** Intègre de nouveaux relevés dans l'historique (delta + reboot). */
    fun ingest(h: ConsoHistory, samples: List<ConsoSample>): ConsoHistory {
        // Each day's map is copied, so the history passed in is not changed.
        val days: MutableMap<LocalDate, MutableMap<String, Long>> =
            h.days.mapValues { it.value.toMutableMap() }.toMutableMap()
        var last = h.last
        for (s in samples.sortedBy { it.at }) {
            val prev = last
            // The very first sample only becomes the baseline. No consumption can be computed
            // without a previous reading.
            if (prev == null) { last = s; continue }
            // Only strictly newer samples count, so re-ingesting a buffer that still holds earlier
            // lines never adds them twice.
            if (s.at <= prev.at) continue                       // déjà vu
            // reboot : l'uptime a chuté par rapport au relevé précédent
            val rebooted = s.uptimeSec + 60 < prev.uptimeSec
            for ((k, v) in s.counters) {
                val p = prev.counters[k]
                // Only keys present in the new sample are diffed. A key missing from it
                // contributes nothing for this interval.
                val delta = when {
                    rebooted -> v                               // repart de 0
                    p == null -> 0                              // clé apparue : pas de base
                    v >= p -> v - p                             // hausse normale
                    // compteur baissé sans reboot : pour un forfait (somme par
                    // utilisateur, non monotone) on ignore le relevé ; pour une
                    // interface on compte le total du nouveau compteur.
                    k.startsWith("p:") -> 0
                    else -> v
                }
                // Each counter's delta is spread over the days between the two readings, under its
                // own key.
                spread(prev.at, s.at, delta, days, k)
            }
            // The newest accepted sample becomes the base for the next one, and is returned as the
            // history's last.
            last = s
        }
        // élagage des jours > KEEP_DAYS
        last?.at?.date?.let { cutoffAfter ->
            val cut = cutoffAfter.plus(-KEEP_DAYS, DateTimeUnit.DAY)
            // Days strictly older than KEEP_DAYS before the newest sample's date are dropped.
            days.keys.removeAll { it < cut }
        }
        return ConsoHistory(days.toSortedMap(), last)
    }

    /** Sérialise l'historique pour le stockage local. */
    fun encode(h: ConsoHistory): String {
        val sb = StringBuilder()
        // The header line starts with '#', which decode skips.
        sb.appendLine("# ObteLin consommation v1")
        // The baseline sample is stored as last|<datetime>|<uptime>|k=v..., so a later ingest can
        // continue diffing from it.
        h.last?.let { l ->
            sb.appendLine("last|${l.at}|${l.uptimeSec}|" +
                l.counters.entries.joinToString("|") { "${it.key}=${it.value}" })
        }
        for ((d, m) in h.days.toSortedMap()) {
            // Zero counters are left out. On decode, a day with all zeros comes back as an empty
            // map.
            sb.appendLine("$d|" + m.entries.filter { it.value > 0 }
                .joinToString("|") { "${it.key}=${it.value}" })
        }
        return sb.toString()
    }

    /** Relit l'historique produit par [encode] ; les lignes illisibles sont ignorées. */
    fun decode(src: String?): ConsoHistory {
        if (src.isNullOrBlank()) return ConsoHistory()
        var last: ConsoSample? = null
        val days = sortedMapOf<LocalDate, MutableMap<String, Long>>()
        fun counters(from: Int, p: List<String>): MutableMap<String, Long> {
            val m = mutableMapOf<String, Long>()
            for (e in p.drop(from)) {
                // Parts without '=' are skipped. A value that is not a number becomes 0.
                if ("=" !in e) continue
                // The split is at the last '=', so any '=' inside a key stays part of the key.
                m[e.substringBeforeLast('=')] = e.substringAfterLast('=').toLongOrNull() ?: 0
            }
            return m
        }
        for (line in src.lines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val p = line.split('|')
            // A short or unparsable line throws inside runCatching and is silently skipped. If
            // there are several last lines, the final one wins.
            runCatching {
                if (p[0] == "last") {
                    last = ConsoSample(LocalDateTime.parse(p[1]), p[2].toLong(),
                        counters(3, p))
                } else days[LocalDate.parse(p[0])] = counters(1, p)
            }
        }
        return ConsoHistory(days, last)
    }

    /** Début du cycle (période de facturation) contenant [day]. */
    fun cycleStartFor(day: LocalDate, cycleDay: Int): LocalDate {
        // cycleDay is clamped to 1–28 so the start day exists in every month.
        val cd = cycleDay.coerceIn(1, 28)
        val thisMonth = LocalDate(day.year, day.monthNumber, cd)
        // With cycleDay 15, day 20 of a month gives the 15th of that month, while day 10 gives the
        // 15th of the previous month.
        return if (day >= thisMonth) thisMonth
               else thisMonth.plus(-1, DateTimeUnit.MONTH)
    }

    /** Noms d'interfaces présents dans l'historique. */
    fun interfaces(h: ConsoHistory): List<String> =
        h.days.values.flatMap { it.keys }.filter { it.startsWith("i:") }
            .map { it.removePrefix("i:").substringBeforeLast(':') }.distinct().sorted()

    /** Octets internet d'un jour : rx+tx des interfaces WAN configurées. Si
     *  aucune n'est configurée, repli sur l'interface au plus fort volume. */
    fun dayTotal(m: Map<String, Long>, wan: List<String>): Long {
        // Each configured interface adds its rx and tx. An interface absent that day adds 0.
        val w = wan.sumOf { (m["i:$it:rx"] ?: 0L) + (m["i:$it:tx"] ?: 0L) }
        // The fallback applies only when no WAN is configured. If WANs are configured but idle
        // that day, the result is 0.
        if (w <= 0 && wan.isEmpty()) {
            // Keys are grouped by interface name (rx and tx together) and the largest rx+tx is
            // returned, or 0 if there are none.
            return m.keys.filter { it.startsWith("i:") }
                .groupBy { it.removePrefix("i:").substringBeforeLast(':') }
                .maxOfOrNull { (_, ks) -> ks.sumOf { m[it] ?: 0L } } ?: 0L
        }
        return w
    }

    /** Construit le rapport : cycle en cours, forfaits, historiques. */
    fun report(h: ConsoHistory, wan: List<String>, today: LocalDate, s: ConsoSettings): ConsoReport {
        // The current cycle is [cycleStart, cycleEnd). The previous cycle is the month before it,
        // and sumRange uses the same half-open bounds.
        val cycleStart = cycleStartFor(today, s.cycleDay)
        val cycleEnd = cycleStart.plus(1, DateTimeUnit.MONTH)
        val lastStart = cycleStart.plus(-1, DateTimeUnit.MONTH)
        fun sumRange(a: LocalDate, b: LocalDate, f: (Map<String, Long>) -> Long): Long =
            h.days.filterKeys { it >= a && it < b }.values.sumOf(f)

        fun totalOn(d: LocalDate) = h.days[d]?.let { dayTotal(it, wan) } ?: 0L
        val todayB = totalOn(today)
        val yesterdayB = totalOn(today.plus(-1, DateTimeUnit.DAY))
        val cycleB = sumRange(cycleStart, cycleEnd) { dayTotal(it, wan) }
        val lastCycleB = sumRange(lastStart, cycleStart) { dayTotal(it, wan) }
        // Today is included, so a cycle starting on the 15th with today the 20th gives 6 days. The
        // result is never below 1, which keeps the division below safe.
        val elapsed = (cycleStart.daysUntil(today) + 1).coerceAtLeast(1)
        val inCycle = cycleStart.daysUntil(cycleEnd)
        // Integer average per elapsed day. Multiplying it by the cycle length gives the projection
        // passed to the report.
        val avg = cycleB / elapsed
        // quotaGb is converted from GiB to bytes (2^30 each). A zero or negative quota counts as
        // none.
        val quota = s.quotaGb?.takeIf { it > 0 }?.let { (it * 1073741824).toLong() }

        // Each interface's cycle total is rx+tx. Interfaces with nothing this cycle are dropped,
        // and the rest are sorted largest first.
        val ifaces = interfaces(h).map { n ->
            n to sumRange(cycleStart, cycleEnd) { d ->
                (d["i:$n:rx"] ?: 0L) + (d["i:$n:tx"] ?: 0L) }
        }.filter { it.second > 0 }.sortedByDescending { it.second }

        // Plans are kept if they used anything in the current or previous cycle, and are ordered
        // by current-cycle bytes.
        val plans = h.days.values.flatMap { it.keys }.filter { it.startsWith("p:") }
            .distinct().map { k ->
                Triple(k.removePrefix("p:"),
                    sumRange(cycleStart, cycleEnd) { it[k] ?: 0 },
                    sumRange(lastStart, cycleStart) { it[k] ?: 0 })
            }.filter { it.second > 0 || it.third > 0 }.sortedByDescending { it.second }

        // The last 30 days, oldest first, ending with today. Missing days count as 0.
        val days = (29 downTo 0).map { today.plus(-it, DateTimeUnit.DAY) }
            .map { it to totalOn(it) }
        // Six cycle starts, oldest first, ending with the current cycle, each summed over one
        // month.
        val months = (5 downTo 0).map { cycleStart.plus(-it, DateTimeUnit.MONTH) }
            .map { a ->
                a to sumRange(a, a.plus(1, DateTimeUnit.MONTH)) { dayTotal(it, wan) }
            }
        // The quota ratio is a fraction of the quota (1.0 means fully used) and is null when there
        // is no quota.
        return ConsoReport(todayB, yesterdayB, cycleStart, cycleEnd, cycleB, lastCycleB,
            elapsed, inCycle, avg, avg * inCycle, quota,
            quota?.let { (cycleB.toDouble() / it).toFloat() },
            days, ifaces, plans, months, wan)
    }

    /** Export CSV lisible. */
    fun csv(h: ConsoHistory, wan: List<String>): String {
        val sb = StringBuilder()
        val ifs = interfaces(h)
        val plans = h.days.values.flatMap { it.keys }.filter { it.startsWith("p:") }
            .distinct().sorted()
        // Semicolon-separated output. One column per interface (rx+tx) and one per plan, with the
        // p: prefix removed from the header.
        sb.appendLine((listOf("jour", "total_internet_octets") +
            ifs.map { "if_${it}_octets" } + plans.map { "forfait_${it.removePrefix("p:")}_octets" })
            .joinToString(";"))
        // Days are sorted, and missing interface or plan values are written as 0.
        for ((d, m) in h.days.toSortedMap()) {
            sb.appendLine((listOf(d.toString(), dayTotal(m, wan).toString()) +
                ifs.map { ((m["i:$it:rx"] ?: 0L) + (m["i:$it:tx"] ?: 0L)).toString() } +
                plans.map { (m[it] ?: 0L).toString() }).joinToString(";"))
        }
        return sb.toString()
    }

    /** Octets lisibles. */
    fun gb(b: Long): String = when {
        // "To" starts at 1000 GiB and is truncated to two decimals. So a value between 1000 and
        // 1024 GiB shows as below 1 To.
        b >= 1000L * 1024 * 1024 * 1024 -> "${(b / (1024.0 * 1024 * 1024 * 1024) * 100).toLong() / 100.0} To"
        // Truncated to one decimal, so 1.56 GiB shows "1.5 Go".
        b >= 1024L * 1024 * 1024 -> "${(b / (1024.0 * 1024 * 1024) * 10).toLong() / 10.0} Go"
        // Mo and Ko use whole-number division. Values of 0 or less show "0".
        b >= 1024L * 1024 -> "${b / (1024 * 1024)} Mo"
        b > 0 -> "${b / 1024} Ko"
        else -> "0"
    }
}
