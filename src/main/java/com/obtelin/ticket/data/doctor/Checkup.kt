/*
 * Summarises one diagnostic pass; every count, the score and the headline are recomputed from the
 * findings on each read.
 */
package com.obtelin.ticket.data.doctor

/** Bilan complet d'un passage. */
data class Checkup(val findings: List<Finding>) {

    /** Pannes + points douteux. */
    val problems: List<Finding> get() = findings.filter { it.problem }

    val bad: Int get() = findings.count { it.health == Health.BAD }
    val warn: Int get() = findings.count { it.health == Health.WARN }
    /**
     * Counts both one-click and guided fixes; a finding with causedBy set never counts.
     */
    val fixable: Int get() = findings.count { it.autoFixable || it.assistedFixable }

    /** Score de santé 0..100 — barème doux : les pannes pèsent plus que les doutes. */
    val score: Int get() = (100 - bad * 18 - warn * 6).coerceIn(0, 100)

    /**
     * Example: 2 BAD and 1 WARN give the two-part text; OK and INFO findings never count.
     */
    val headline: String
        get() = when {
            bad == 0 && warn == 0 -> "Tout fonctionne"
            bad == 0 -> "$warn point(s) à surveiller"
            else -> "$bad panne(s)" + if (warn > 0) " · $warn point(s) douteux" else ""
        }
}
