package com.obtelin.ticket.data.routeros

/** Réponse `!trap` du routeur (commande rejetée). */
class RouterOsTrapException(message: String) : Exception(message)
