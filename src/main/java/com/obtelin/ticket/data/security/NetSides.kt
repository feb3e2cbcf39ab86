package com.obtelin.ticket.data.security

/** Rede com classificacao WAN x LAN. */
data class NetSides(val wan: List<String>, val lan: List<String>, val wanList: String, val lanList: String,
                    val overlap: List<String> = emptyList())
