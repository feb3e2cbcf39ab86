/*
 * Holds one client account's usage record for kotlinx.serialization, where every field but name
 * has a default, so records missing fields still decode. Computed properties add the in and out
 * byte counts and compare the total with the optional cap.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Податоци за потрошувачка на една клиентска сметка.
 */
@Serializable
data class ClientUsage(
    val name: String,
    val profile: String = "",
    val comment: String = "",
    val uptime: String = "",
    val limitUptime: String = "",
    /** Incoming bytes. */
    val bytesIn: Long = 0L,
    /** Outgoing bytes. */
    val bytesOut: Long = 0L,
    /** Optional data cap in bytes. */
    val limitBytes: Long? = null,
    /** True if the client is online. */
    val online: Boolean = false,
    /** IP адреса. */
    val address: String = "",
    /** MAC адреса. */
    val macAddress: String = "",
    /** True if the account is disabled. */
    val disabled: Boolean = false
) {
    /**
     * Total of both directions, which dataFraction divides by limitBytes; for example, 300 in plus
     * 200 out against a 1000 cap gives 0.5.
     */
    val usedBytes: Long get() = bytesIn + bytesOut

    /** Share of [limitBytes] used, clamped to 0..1; 0 when there is no positive cap. */
    val dataFraction: Float
        get() = if (limitBytes != null && limitBytes > 0) {
            (usedBytes.toFloat() / limitBytes).coerceIn(0f, 1f)
        } else 0f
}
