/*
 * Exception that carries an email address alongside its message text.
 */
package com.obtelin.ticket.data.cloud

class CloudVerifyRequiredException(
    val email: String,
    message: String,
) : Exception(message)
