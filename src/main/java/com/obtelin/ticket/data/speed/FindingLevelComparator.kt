/*
 * Sorts findings by descending level ordinal, so higher-ordinal levels come before lower ones.
 */
package com.obtelin.ticket.data.speed

import kotlin.comparisons.compareValues

/** 风险等级高的排前 */
class FindingLevelComparator : Comparator<SpeedDoctor.Finding> {
    override fun compare(a: SpeedDoctor.Finding, b: SpeedDoctor.Finding): Int =
        compareValues(a.level.ordinal * -1, b.level.ordinal * -1)
}
