package com.obtelin.ticket.data.boost

/** Requested boost bandwidth caps. */
data class BoostSpec(
    val downMbps: Double,
    val upMbps: Double,
    val shaping: Double = 0.9,
)
