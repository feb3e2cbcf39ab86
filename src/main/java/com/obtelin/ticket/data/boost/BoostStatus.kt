/*
 * Whether a boost is on, its caps when known, and affected interfaces.
 */
package com.obtelin.ticket.data.boost

data class BoostStatus(
    val active: Boolean,
    val downMbps: Double?,
    val upMbps: Double?,
    val kind: String,
    val interfaces: List<String>,
)
