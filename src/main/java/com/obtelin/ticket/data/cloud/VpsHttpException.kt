/*
 * Keeps the failing HTTP status code while still being catchable as an IllegalStateException.
 */
package com.obtelin.ticket.data.cloud

class VpsHttpException(
    val statusCode: Int,
    message: String
) : IllegalStateException(message)
