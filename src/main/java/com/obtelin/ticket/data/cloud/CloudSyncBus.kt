/*
 * Broadcasts a payload-free change tick: notifyChanged emits into a shared flow, and each
 * collector of changes re-reads its own data.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Payload-free signal that something changed in the cloud data; collectors
 * re-read their own data on each tick. A tick may be coalesced or dropped, so
 * handlers must be idempotent re-reads.
 *
 * `replay = 0`: a signal is a moment, never state — a collector that subscribes
 * after the tick relies on its own read.
 */
class CloudSyncBus {
    /**
     * With no collectors a tick is discarded; with collectors, up to 16 ticks wait for a slow one
     * before tryEmit starts dropping them.
     */
    private val _changes = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 16,
    )
    val changes: SharedFlow<Unit> = _changes

    /** Non-suspending: if the buffer is full the tick is dropped, which is
     *  harmless for a signalling channel. */
    fun notifyChanged() {
        _changes.tryEmit(Unit)
    }
}
