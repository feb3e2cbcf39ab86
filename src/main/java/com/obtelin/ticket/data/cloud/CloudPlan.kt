package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Modèle d'un plan tarifaire
 */
@Serializable
data class CloudPlan(
    val code: String,
    val name: String,
    val priceMonth: Double = 0.0,
    val currency: String = "USD",
    val maxRouters: Int = 0,
    val maxMikhmon: Int = 0,
    val priceUsd: Double = 0.0,
    val priceCdf: Double = 0.0,
    val features: List<String> = emptyList(),
    val description: String = "",
    val sortOrder: Int = 0,
    val highlight: Boolean = false,
    val badge: String = "",
    val durationDays: Int = 0
)
