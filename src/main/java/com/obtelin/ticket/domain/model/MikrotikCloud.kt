package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** État du service DDNS RouterOS (/ip/cloud). */
@Serializable
data class MikrotikCloud(
    val ddnsEnabled: Boolean = false,
    val dnsName: String = "",
    val publicAddress: String = "",
    val status: String = "",
)
