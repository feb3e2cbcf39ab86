/*
 * Serializable request body that carries a single redeem code string.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(val code: String)
