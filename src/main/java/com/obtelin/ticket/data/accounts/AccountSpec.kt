/*
 * Holds the settings for creating one account: only name and password are required, and the
 * defaults describe a client with one simultaneous device and no time, data or slowdown threshold.
 */
package com.obtelin.ticket.data.accounts

/**
 * As a data class, copy() changes single fields and equality compares every field, including the
 * macs list and blocked set.
 */
data class AccountSpec(
    val name: String,
    val password: String,
    val kind: AccountKind = AccountKind.CLIENT,
    val plan: String = "",              // libellé du forfait
    val lifetime: Boolean = false,      // accès à vie
    val until: String? = null,          // date de fin pour les limités
    val rate: String = "",              // débit
    val devices: Int = 1,               // nombre d'appareils
    val deviceMode: DeviceMode = DeviceMode.SIMULTANEOUS,
    val macs: List<String> = emptyList(),
    val uptimeMinutes: Long? = null,    // temps de connexion max (minutes)
    val dataMb: Long? = null,           // volume max (Mo)
    val fupGb: Double? = null,          // seuil avant ralentissement
    val fupRate: String = "512k/1M",    // débit appliqué après le seuil
    val monthlyReset: Boolean = false,  // recharge auto chaque mois
    val blocked: Set<String> = emptySet(),
    val note: String = "",              // note interne
)
