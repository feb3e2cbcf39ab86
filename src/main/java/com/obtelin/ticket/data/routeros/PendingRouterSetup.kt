/*
 * Passes one discovered router between callers through a single slot: set overwrites it, and take
 * returns and empties it.
 */
package com.obtelin.ticket.data.routeros

/** Holds a discovered router awaiting setup. */
object PendingRouterSetup {
    @Volatile private var pending: DiscoveredRouter? = null
    fun set(d: DiscoveredRouter) { pending = d }
    /** Read and clear. */
    fun take(): DiscoveredRouter? = pending.also { pending = null }
}
