/*
 * Records one client by IP address, with an optional user, MAC and host.
 */
package com.obtelin.ticket.data.control

data class Sharer(val ip: String, val user: String?, val mac: String?, val host: String?)
