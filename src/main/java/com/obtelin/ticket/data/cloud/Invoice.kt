package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * 发票/订单记录。
 */
@Serializable
data class Invoice(
    val ref: String = "",
    val invoiceNo: String = "",
    val planName: String = "",
    val amount: Int = 0,
    val currency: String = "",
    val months: Int = 1,
    val gateway: String = "",
    val method: String = "",
    val createdAtEpochMs: Long = 0,
)
