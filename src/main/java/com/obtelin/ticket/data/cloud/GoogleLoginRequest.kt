/*
 * Pairs an ID token with a device string for kotlinx.serialization encoding.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding needs each key present.
 */
@Serializable
data class GoogleLoginRequest(
  val idToken: String,
  val device: String
)
