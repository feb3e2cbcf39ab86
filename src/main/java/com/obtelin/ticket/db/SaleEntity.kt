/*
 * Records one ticket sale; operatorId is the only nullable field.
 */
package com.obtelin.ticket.db

data class SaleEntity(
    val id: String,
    val ticketId: String,
    val planName: String,
    val amount: Double,
    val soldAtEpochMs: Long,
    val operatorId: String?,
    val routerId: String,
)
