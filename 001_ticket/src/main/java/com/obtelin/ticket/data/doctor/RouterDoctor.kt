/*
 * Runs router diagnostics through RouterOps: ping sends a "/ping" command and condenses the
 * returned rows into a Ping of sent, received, average round-trip and loss.
 */
package com.obtelin.ticket.data.doctor

import com.obtelin.ticket.data.security.RouterOps
import java.util.concurrent.CancellationException

class RouterDoctor(private val ops: RouterOps, private val fixClock: (suspend (String) -> String)? = null) {

    // A row counts as disabled only when it is explicitly marked so.
    private fun off(r: Map<String, String>) = r["disabled"] == "true" || r["disabled"] == "yes"

    private fun on(r: Map<String, String>) = !off(r)

    private fun yes(v: String?) = v == "true" || v == "yes"

    suspend fun ping(address: String, count: Int = 3): Ping {
        val result = ops.call("/ping", mapOf("address" to address, "count" to count.toString(), "interval" to "300ms"))
        // A failed call becomes a Ping with zero received and the error text, while cancellation
        // is rethrown so coroutine cancellation still propagates.
        result.exceptionOrNull()?.let {
            if (it is CancellationException) throw it
            return Ping(count, 0, null, it.message ?: "")
        }
        val rows = result.getOrDefault(emptyList())
        val rtts = rows.mapNotNull { it["time"]?.let(::ms) }          // per-reply rows
        val replyRecv = rtts.size                                     // successful replies
        val summaryRecv = rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0 // final summary row when present
        // Taking the larger count covers output with only reply rows or only a summary, e.g. 2
        // timed replies and summary received=3 give 3.
        val recv = maxOf(replyRecv, summaryRecv)
        val summary = rows.lastOrNull { !it["avg-rtt"].isNullOrBlank() }
        // The summary's average wins; otherwise the reply times are averaged and truncated.
        val avg = summary?.get("avg-rtt")?.let(::ms)
            ?: if (rtts.isNotEmpty()) rtts.average().toInt() else null
        return Ping(count, recv.coerceAtMost(count), avg, null)
    }

    data class Ping(val sent: Int, val received: Int, val avgMs: Int?, val error: String?) {
        /**
         * Integer percent: sent 3, received 2 gives 33; zero sent counts as total loss.
         */
        val loss get() = if (sent == 0) 100 else ((sent - received) * 100) / sent
    }

    companion object {
        const val NTP = "162.159.200.123,216.239.35.0,pool.ntp.org"

        /**
         * "12ms" gives 12, but a fractional value such as "1.5ms" gives null.
         */
        fun ms(s: String) = s.trim().removeSuffix("ms").toIntOrNull()
    }
}
