/*
 * Orders sales report rows by revenue from highest to lowest; equal revenues compare as zero.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.SalesReportRow
import java.util.Comparator

class SalesReportComparator<T> : Comparator<SalesReportRow> {
    override fun compare(a: SalesReportRow, b: SalesReportRow): Int {
        return compareValues(b.revenue, a.revenue)
    }
}
