/*
 * Caps how many tickets a single batch may create, at 200.
 */
package com.obtelin.ticket.data.repository

internal const val MAX_TICKET_BATCH = 200
