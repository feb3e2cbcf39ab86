/*
 * Holds voucher names as used, expired and removed lists, empty when all are.
 */
package com.obtelin.ticket.data.expiry

data class VoucherEvents(
    val used: List<String>,
    val expired: List<String>,
    val removed: List<String>,
) {
    val isEmpty: Boolean get() = used.isEmpty() && expired.isEmpty() && removed.isEmpty()
}
