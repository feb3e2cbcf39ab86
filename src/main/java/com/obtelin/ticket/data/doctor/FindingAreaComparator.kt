/*
 * Orders findings by their area's position in Area.entries, and findings in the same area compare
 * equal.
 */
package com.obtelin.ticket.data.doctor

/** Trie les diagnostics selon l'ordre de déclaration des zones. */
class FindingAreaComparator : Comparator<Finding> {
    override fun compare(a: Finding, b: Finding) = compareValues(Area.entries.indexOf(a.area), Area.entries.indexOf(b.area))
}
