/*
 * Bundles a list of internet plans with app settings into one serializable record.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks any key still succeeds; darkTheme
 * defaults to null.
 */
@Serializable
data class AppBackup(
    val version: Int = 2,
    val plans: List<InternetPlan> = emptyList(),
    val currency: String = "USD",
    val businessName: String = "Acme Voucher",
    val operatorName: String = "",
    val portalTemplate: String = "obtelin",
    val language: String = "FR",
    val darkTheme: Boolean? = null,
    val routerName: String = "",
    val hotspotDns: String = "wifi.zone",
    val voucherDesign: String = "CARD"
)
