package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

// ════════════════════════════════════════════════════════════
// خادم هوتسبوت
// ════════════════════════════════════════════════════════════

@Serializable
data class HotspotServer(
    val name: String,              // hotspot1
    val iface: String = "",       // ether2
    val profile: String = "", // hsprof1
    val disabled: Boolean = false,
    val dnsName: String = "",
    val invalid: Boolean = false,
)
