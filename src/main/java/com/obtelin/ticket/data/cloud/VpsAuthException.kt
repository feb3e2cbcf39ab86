/*
 * Plain Exception subclass that carries only a message string.
 */
package com.obtelin.ticket.data.cloud

class VpsAuthException(message: String) : Exception(message)
