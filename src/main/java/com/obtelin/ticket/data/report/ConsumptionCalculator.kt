/*
 * Builds a consumption report for one time window from voucher rows. Each row is filtered,
 * classified as unused stock or used, optionally checked against the window cutoff using its
 * first-use time, and added into a per-profile accumulator. Used vouchers also feed the download
 * and upload totals, a per-day count and a list ranked by traffic. Per-profile plans are then
 * priced and sorted, and report totals are summed from those plans.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherClassifier
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Data de uso por voucher:
 *  - `expiry` é parseado da comment (sem o prefixo `jpx `)
 *  - validade em segundos vem do profile
 *  - `firstUse = expiry − validade` (data em que o voucher entrou em uso)
 *
 * "Usados no período" é calculado com base em `firstUse`.
 */
object ConsumptionCalculator {

    fun compute(
        rows: List<Map<String, String>>,
        profiles: Map<String, ProfileEngine>,
        prices: Map<String, Double>,
        now: LocalDateTime?,
        window: ConsumptionWindow,
    ): ConsumptionReport {
        // Mutable per-profile counters, keyed by profile name in insertion order until they are
        // turned into plans.
        data class Acc(
            var sold: Int = 0,
            var bytes: Long = 0,
            var up: Long = 0,
            var unused: Int = 0,
        )

        val tz = TimeZone.UTC
        val nowMs = now?.toInstant(tz)?.toEpochMilliseconds()
        val days = window.days
        // A null cutoff means no date filtering. TODAY starts at UTC midnight of now. Other
        // windows go back days × 86,400,000 ms, so 7 days is 604,800,000 ms before now.
        val fromMs: Long? = if (nowMs != null && days != null) {
            if (window == ConsumptionWindow.TODAY) {
                // The !! cannot fail here, because nowMs is only non-null when now is non-null.
                LocalDateTime(now!!.year, now.monthNumber, now.dayOfMonth, 0, 0, 0, 0)
                    .toInstant(tz).toEpochMilliseconds()
            } else nowMs - days * 86_400_000L
        } else null

        val acc = LinkedHashMap<String, Acc>()
        val used = ArrayList<VoucherConsumption>()
        var totalDownload = 0L
        var totalUpload = 0L
        var skippedUndated = 0
        // Keys are ISO dates, so text order matches date order, and takeLast(31) keeps the latest
        // 31 days.
        val perDay = sortedMapOf<String, Int>()

        for (r in rows) {
            val name = r["name"]?.takeIf { it.isNotBlank() } ?: continue
            // Rows with a blank name and the default-trial user are never counted.
            if (name == "default-trial") continue
            val profile = r["profile"].orEmpty().ifBlank { "default" }
            val comment = r["comment"].orEmpty().trim()
            val cl = comment.lowercase()
            val bytesIn = r["bytes-in"]?.toLongOrNull() ?: 0L
            val bytesOut = r["bytes-out"]?.toLongOrNull() ?: 0L
            val uptime = VoucherClassifier.durationSeconds(r["uptime"])

            // Comment fora do formato de voucher: só conta se o profile
            // tiver marcador.
            val isVoucher = cl.isEmpty() || cl.startsWith("vc") || cl.startsWith("up") ||
                cl.startsWith("jpx ") || VoucherClassifier.parseIso(comment) != null
            if (!isVoucher) {
                if (profiles[profile]?.hasMarker != true) continue
            }

            val a = acc.getOrPut(profile) { Acc() }
            // A row counts as used if it has uptime, any traffic, or a non-empty comment that does
            // not start with vc or up. A used row with zero traffic, for example, can still be
            // counted because its comment holds an expiry.
            val wasUsed = uptime > 0 || bytesIn + bytesOut > 0 ||
                (cl.isNotEmpty() && !cl.startsWith("vc") && !cl.startsWith("up"))
            if (!wasUsed) {
                // Unused vouchers are counted as stock only when they are not disabled, and they
                // never reach the date filter.
                if (r["disabled"] != "true") a.unused++
                continue
            }

            val expiry = VoucherClassifier.parseIso(comment.removePrefix("jpx ").trim())
            val engine = profiles[profile]
            val validity = engine?.validitySeconds ?: 0L
            val firstUseMs: Long? =
                if (expiry != null && validity > 0) {
                    // With a validity of 86,400 s, first use falls 86,400,000 ms before the expiry
                    // instant.
                    expiry.toInstant(tz).toEpochMilliseconds() - validity * 1000
                } else null

            // When there is a cutoff, used vouchers whose first use cannot be dated are counted as
            // skipped, and those used before the cutoff are dropped.
            if (fromMs != null) {
                if (firstUseMs == null) { skippedUndated++; continue }
                if (firstUseMs < fromMs) continue
            }

            a.sold++
            val total = bytesIn + bytesOut
            a.bytes += total
            a.up += uptime
            // bytes-out is added to download and bytes-in to upload.
            totalDownload += bytesOut
            totalUpload += bytesIn

            val firstUse = firstUseMs?.let { Instant.fromEpochMilliseconds(it).toLocalDateTime(tz) }
            firstUse?.let {
                val key = it.date.toString()
                perDay[key] = (perDay[key] ?: 0) + 1
            }

            used += VoucherConsumption(
                name = name,
                profile = profile,
                bytes = total,
                uptimeSeconds = uptime,
                firstUse = firstUse,
            )
        }

        // The price is taken from the first source above zero: the prices map, then the profile
        // price. Otherwise sellingPrice is used as parsed, falling back to 0.0.
        val plans = acc.map { (profile, a) ->
            val price = prices[profile]?.takeIf { it > 0 }
                ?: profiles[profile]?.price?.toDoubleOrNull()?.takeIf { it > 0 }
                ?: profiles[profile]?.sellingPrice?.toDoubleOrNull() ?: 0.0
            PlanConsumption(profile, price, a.sold, a.sold * price, a.bytes, a.up, a.unused)
        }.filter { it.sold > 0 || it.unusedStock > 0 }
            .sortedByDescending { it.revenue * 1_000_000 + it.sold }

        val top = used.sortedByDescending { it.bytes }.take(10)

        return ConsumptionReport(
            window = window,
            plans = plans,
            topVouchers = top,
            soldTotal = plans.sumOf { it.sold },
            revenueTotal = plans.sumOf { it.revenue },
            bytesTotal = plans.sumOf { it.bytes },
            bytesDown = totalDownload,
            bytesUp = totalUpload,
            uptimeTotalSeconds = plans.sumOf { it.uptimeSeconds },
            unusedTotal = plans.sumOf { it.unusedStock },
            undatedUsed = if (window == ConsumptionWindow.ALL) 0 else skippedUndated,
            dailySold = perDay.entries.map { it.key to it.value }.takeLast(31),
        )
    }
}
