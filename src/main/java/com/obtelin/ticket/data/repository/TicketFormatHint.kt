/*
 * Immutable value that bundles a ticket's length, prefix, TicketCharMode and sampleSize.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.TicketCharMode

data class TicketFormatHint(
    val length: Int,
    val prefix: String,
    val charMode: TicketCharMode,
    val sampleSize: Int,
)
