/*
 * The VPS API could not be reached (no connection, no answer in time).
 */
package com.obtelin.ticket.data.cloud

class VpsUnreachableException(message: String, cause: Throwable? = null) : Exception(message, cause)
