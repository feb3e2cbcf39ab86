package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * 라우터 생성 응답. 생성된 라우터, 등록 명령, 만료 시간(분)을 함께 준다.
 */
@Serializable
data class VpsCreateRouterResponse(
    val router: VpsRouter = VpsRouter(),
    val enrollCommand: String = "",
    val expiresInMinutes: Int = 0,
)
