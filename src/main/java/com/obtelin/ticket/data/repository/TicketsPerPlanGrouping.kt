/*
 * Groups tickets by plan name for Kotlin Grouping operations such as eachCount; each call to
 * sourceIterator iterates the source again.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.Ticket
import kotlin.collections.Grouping

class TicketsPerPlanGrouping(private val source: Iterable<Ticket>) : Grouping<Ticket, String> {
    override fun sourceIterator(): Iterator<Ticket> {
        return source.iterator()
    }

    override fun keyOf(element: Ticket): String {
        return element.planName
    }
}
