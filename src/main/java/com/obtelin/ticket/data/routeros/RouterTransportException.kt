/*
 * Raised when the socket of an open RouterOS API session fails (write, read, lost connection or an
 * uncorrelated reply); the API client then drops the session.
 */
package com.obtelin.ticket.data.routeros

class RouterTransportException(message: String, cause: Throwable? = null) : Exception(message, cause)
