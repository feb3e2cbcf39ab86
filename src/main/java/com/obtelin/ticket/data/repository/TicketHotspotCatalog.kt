package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.HotspotServer

/**
 * Catalogo de servidores y perfiles Hotspot.
 */
data class TicketHotspotCatalog(
    val servers: List<HotspotServer>,
    val profiles: Set<String>,
)
