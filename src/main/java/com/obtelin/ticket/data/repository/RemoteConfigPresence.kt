/*
 * Holds whether remote configuration exists, its WireGuard interface flag and its object count.
 */
package com.obtelin.ticket.data.repository

data class RemoteConfigPresence(
    val present: Boolean,
    val wgInterface: Boolean,
    val objectCount: Int
)
