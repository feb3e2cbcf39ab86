package com.obtelin.ticket.data.assist

/** Une session d'administration encore active. */
data class AdminLogin(
    val name: String,
    val address: String,
    val via: String,
    val since: String,
) {
    /** Ouverte par l'app (préfixe `jpc-aide-`). */
    val assist: Boolean get() = name.startsWith("jpc-aide-")
}
