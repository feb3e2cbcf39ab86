package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class SimpleOk(val ok: Boolean = true)
