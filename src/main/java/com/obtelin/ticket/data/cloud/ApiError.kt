package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** API 오류 응답 본문. */
@Serializable
data class ApiError(
    val error: String = "",
    val code: String = "",
    val email: String = "",
)
