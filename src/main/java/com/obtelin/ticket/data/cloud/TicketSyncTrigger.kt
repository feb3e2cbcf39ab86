/*
 * What a sync-bus tick asks of the auto push: Routers with persist=false only mirrors silently,
 * UsageOnly pushes without touching the last-sync time.
 */
package com.obtelin.ticket.data.cloud

sealed class TicketSyncTrigger {
    data class Routers(val persist: Boolean) : TicketSyncTrigger()
    data object UsageOnly : TicketSyncTrigger()
}
