package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Solicitud para crear una sesión de pago. */
@Serializable
data class CheckoutRequest(val planCode: String, val months: Int, val currency: String, val gateway: String = "")
