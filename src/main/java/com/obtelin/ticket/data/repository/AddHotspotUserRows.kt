/*
 * Sends a slice of hotspot user rows to the router as one batched write and returns the per-row
 * results, giving up after sixty seconds.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.BatchWriteResult
import com.obtelin.ticket.data.routeros.SmartMikrotikClient

import kotlinx.coroutines.withTimeout

/**
 * Écrit une tranche de tickets sous `/ip/hotspot/user` en une salve d'écritures
 * ([SmartMikrotikClient.addRowsBatch]), bornée dans le temps (60 s).
 */
internal suspend fun TicketRepository.addHotspotUserRows(
    generationClient: SmartMikrotikClient,
    rows: List<Map<String, String>>,
): List<BatchWriteResult> =
    withTimeout(60_000L) {
        // getOrThrow rethrows a failed batch as an exception, while an expired timeout raises
        // TimeoutCancellationException, which callers can catch separately.
        generationClient.addRowsBatch("/ip/hotspot/user", rows).getOrThrow()
    }
