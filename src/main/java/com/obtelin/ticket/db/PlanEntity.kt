/*
 * Holds one plan row as an immutable value tied to a router by routerId, with nullable columns as
 * nullable types.
 */
package com.obtelin.ticket.db

/**
 * Equality covers all eighteen fields, so plans sharing an id but differing in price are unequal.
 */
public data class PlanEntity(
  public val id: String,
  public val name: String,
  public val durationMinutes: Long,
  public val dataLimitBytes: Long?,
  public val rateLimit: String?,
  public val price: Double,
  public val currency: String,
  public val timeType: String,
  public val routerProfileName: String?,
  public val sharedUsers: Long,
  public val sellingPrice: Double,
  public val lockUser: Long,
  public val addressPool: String?,
  public val parentQueue: String?,
  public val validity: String?,
  public val gracePeriod: String,
  public val expiryMode: String,
  public val routerId: String,
)
