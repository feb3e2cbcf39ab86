/*
 * Stores one router reachability check result and derives an online flag and a latency tier from
 * it on every read; being getter-only, these derived values are not serialized.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** Reachability status of a router over its local and remote paths. */
@Serializable
data class RouterReachability(
    val local: Boolean = false,        // reachable over the local path
    val remote: Boolean = false,       // reachable over the remote path
    val hasRemote: Boolean = false,    // whether a remote path exists at all
    val pending: Boolean = false,      // check not finished yet
    val latencyMs: Int = -1,           // -1 = not measured
) {
    /**
     * True if either path answered; hasRemote and pending are not consulted.
     */
    val online: Boolean get() = local || remote
    /** Bucket the measured latency into a quality tier. */
    val latencyQuality: LatencyQuality
        get() = when {
            // The -1 default falls here; e.g. 80 ms is EXCELLENT, 81 GOOD, 201 SLOW.
            latencyMs < 0 -> LatencyQuality.UNKNOWN
            latencyMs <= 80 -> LatencyQuality.EXCELLENT
            latencyMs <= 200 -> LatencyQuality.GOOD
            else -> LatencyQuality.SLOW
        }
}
