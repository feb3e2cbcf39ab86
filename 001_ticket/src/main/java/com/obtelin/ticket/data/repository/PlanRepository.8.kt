/*
 * Holds the plan and workflow DAOs and defines a repair result type and a private engine target
 * type; no methods are shown using them.
 */
package com.obtelin.ticket.data.repository

class PlanRepository(
    private val planDao: PlanDao,
    private val workflowDao: WorkflowDao,
) {

    data class RepairOutcome(
        val expired: Int = 0,
        val dated: Int = 0,
        val normalized: Int = 0,
        val enginesInstalled: Int = 0,
        val failures: Int = 0,
    ) {
        /**
         * Sums only expired, dated and normalized, leaving out enginesInstalled and failures; for
         * example, counts of 1, 2, 3, 4 and 5 give 6.
         */
        val total: Int
            get() = expired + dated + normalized
    }

    private data class EngineTarget(
        val profile: String,
        val validity: String,
        val price: String,
        val sellingPrice: String,
        val lockUser: Boolean,
        val notice: Boolean,
    )

}
