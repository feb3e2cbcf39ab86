/*
 * Holds one observed session for a router, with its time bounds and byte counters.
 */
package com.obtelin.ticket.db

data class SessionObservation(
  val id: String,
  val routerId: String,
  val sessionId: String,
  val username: String,
  val address: String,
  val firstSeen: Long,
  val lastSeen: Long,
  val ended: Long,
  val uptime: String,
  val bytesIn: Long,
  val bytesOut: Long
)
