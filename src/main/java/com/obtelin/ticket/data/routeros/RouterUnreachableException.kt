/*
 * Raised when no endpoint of a router answered, or when the one that answered refused the login or
 * was another router; the message is the user-facing French text built by the API client.
 */
package com.obtelin.ticket.data.routeros

class RouterUnreachableException(message: String, cause: Throwable?) : Exception(message, cause)
