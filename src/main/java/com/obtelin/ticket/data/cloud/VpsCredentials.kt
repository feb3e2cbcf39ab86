package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * VPS 접속 자격 증명 응답. 값이 없으면 빈 문자열이다.
 */
@Serializable
data class VpsCredentials(
    val username: String = "",
    val password: String = "",
    val access: String = "",
)
