package com.obtelin.ticket.data.cloud

/** Error de autenticación con el cloud. */
class CloudAuthException(message: String) : Exception(message)
