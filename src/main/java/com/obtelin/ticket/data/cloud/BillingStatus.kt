/*
 * Holds a serializable billing snapshot whose defaults describe having no plan, so any absent
 * field decodes to an inactive, empty state, and toSubscriptionState narrows it to subscription
 * fields.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Estado de cobrança completo, com os planos disponíveis e a configuração. */
@Serializable
data class BillingStatus(
    val plan: String = "none",
    val planName: String = "",
    val active: Boolean = false,
    val provider: String? = null,
    val expiresAtEpochMs: Long? = null,
    val maxRouters: Int = 0,
    val status: String = "none",
    /** Nome do plano pendente, vazio quando não há nenhum. */
    val pendingPlanName: String = "",
    val lapsed: Boolean = false,
    val plans: List<CloudPlan> = emptyList(),
    val config: BillingConfig = BillingConfig(),
) {
    /**
     * Copies each field one-to-one except plans and config, which are dropped; a new shared field
     * must be passed here by hand.
     */
    fun toSubscriptionState() = SubscriptionState(
        plan = plan, planName = planName, active = active, provider = provider,
        expiresAtEpochMs = expiresAtEpochMs, maxRouters = maxRouters, status = status,
        pendingPlanName = pendingPlanName, lapsed = lapsed,
    )
}
