package com.obtelin.ticket.data.routeros

/**
 * Acciones puntuales sobre el dispositivo.
 */
suspend fun MikrotikClient.removeUserAction(id: String): Result<Unit> = removeUser(id)
