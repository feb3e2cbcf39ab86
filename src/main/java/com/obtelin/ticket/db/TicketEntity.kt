/*
 * Holds one ticket's credentials, plan, two prices, status and router, with an expiry time that
 * may be null.
 */
package com.obtelin.ticket.db

data class TicketEntity(
  val id: String,
  val planId: String,
  val planName: String,
  val username: String,
  val password: String,
  val credentialType: String,
  val status: String,
  val createdAtEpochMs: Long,
  val expiresAtEpochMs: Long?,
  val price: Double,
  val routerId: String,
  val operatorId: String?,
  val comment: String,
  val sellingPrice: Double,
  val hotspotDns: String
)
