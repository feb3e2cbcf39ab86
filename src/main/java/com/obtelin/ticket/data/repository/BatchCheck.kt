/*
 * Records the counts and row lists produced by checking a batch of rows.
 */
package com.obtelin.ticket.data.repository

/**
 * Result of checking a batch: how many rows were checked, how many were fine, and which ones
 * were missing or mismatched.
 */
data class BatchCheck(
    val total: Int,
    val ok: Int,
    val missing: List<String>,
    val mismatched: List<String>,
    /** Non-null when the check ran into a login problem. */
    val loginIssue: String?,
) {
    /**
     * True only when every row passed and no login problem occurred; total 10 with ok 9 gives
     * false.
     */
    val allGood: Boolean get() = ok == total && loginIssue == null
}
