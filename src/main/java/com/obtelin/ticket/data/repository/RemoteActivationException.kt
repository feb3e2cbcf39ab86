/*
 * An IllegalStateException type used for remote-activation failures with readable messages.
 */
package com.obtelin.ticket.data.repository

internal class RemoteActivationException(message: String) : IllegalStateException(message)
