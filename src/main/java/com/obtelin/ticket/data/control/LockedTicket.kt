/*
 * Holds a locked user with its profile, a limit and its MAC addresses.
 */
package com.obtelin.ticket.data.control

data class LockedTicket(val user: String, val profile: String, val limit: Int, val macs: List<String>)
