/*
 * Reports the regulator state and derives usage in gigabytes and as a share of the budget.
 */
package com.obtelin.ticket.data.control

data class RegulatorStatus(
    val installed: Boolean,
    val config: RegulatorConfig?,
    val usedBytes: Long,
    val level: String,
    val queue: String?,
    val wan: String?
) {
    val usedGb get() = usedBytes / (1024.0 * 1024 * 1024)
    /**
     * Gives zero without a config or with a non-positive budget; for example, 50 GiB used of a 100
     * GB budget gives 50.
     */
    val percent get() = if (config != null && config.budgetGb > 0) (usedGb * 100 / config.budgetGb).toInt() else 0
}
