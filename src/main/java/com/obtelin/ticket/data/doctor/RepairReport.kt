/*
 * Compares the checkups before and after repair, plus the journal steps between them; a problem id
 * missing from the after checkup also counts as healed.
 */
package com.obtelin.ticket.data.doctor

/**
 * Compte-rendu de l'intervention complète :
 * problèmes détectés · corrections appliquées · réussites · actions restantes.
 */
data class RepairReport(
    val before: Checkup,
    val after: Checkup,
    val steps: List<FixStep>,
) {
    /** Ids des problèmes d'avant qui ne sont plus des problèmes après. */
    val healed: List<String> get() = before.problems.map { it.id }
        .filter { id -> after.findings.none { it.id == id && it.problem } }
    /**
     * Includes new problems that did not exist before.
     */
    val remaining: List<Finding> get() = after.problems
}
