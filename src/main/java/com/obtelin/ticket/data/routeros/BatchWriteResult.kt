/*
 * Outcome of a batch write: success, failure with a message, or an unknown result.
 */
package com.obtelin.ticket.data.routeros

sealed class BatchWriteResult {
    data object Ok : BatchWriteResult()
    data class Failed(val message: String) : BatchWriteResult()

    /**
     * El resultado de la escritura se desconoce: tanto ok como error son posibles.
     */
    data object Unknown : BatchWriteResult()
}
