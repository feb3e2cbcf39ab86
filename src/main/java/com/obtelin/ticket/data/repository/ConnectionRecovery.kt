/*
 * Drives reconnection through caller-supplied callbacks, publishing each probe result; pause is
 * injectable so the waits can be replaced.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs a bounded reachability recovery sequence: clears the current state, resets the
 * connection, then probes up to three times, each probe bounded by a timeout, pausing between
 * attempts. Stops early once the caller is no longer current or the router reports online.
 */
internal suspend fun recoverRouterConnection(
    reset: suspend () -> Unit,
    probe: suspend () -> RouterReachability,
    isCurrent: () -> Boolean,
    update: (RouterReachability?) -> Unit,
    pause: suspend (Long) -> Unit = { delayMillis -> delay(delayMillis) },
) {
    if (!isCurrent()) return
    // Publishes null first so observers see an unknown state during reset.
    update(null)
    reset()
    for (attempt in 0 until 3) {
        // A probe running past 30 seconds yields null, treated as not online.
        val result = withTimeoutOrNull(30_000L) { probe() }
        if (!isCurrent()) return
        update(result)
        if (result?.online == true) return
        // Waits 2s after the first attempt and 5s after the second, never after the last.
        if (attempt < 2) pause(if (attempt == 0) 2_000L else 5_000L)
    }
}
