/*
 * Orders trend points by value from highest to lowest; equal values compare as zero.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.TrendPoint
import java.util.Comparator

class TicketsPerPlanComparator<T> : Comparator<TrendPoint> {
    override fun compare(a: TrendPoint, b: TrendPoint): Int {
        return compareValues(b.value, a.value)
    }
}
