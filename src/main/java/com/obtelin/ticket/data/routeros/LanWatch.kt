/*
 * Narrows routers discovered on the LAN to those the app probably hasn't registered yet. key
 * builds a per-device value, an uppercase alphanumeric MAC or else the host, which is checked
 * against the user's ignore set. newcomers keeps a device only if it is not ignored, not already
 * registered, and has a host. isFactoryName limits when identity is used for matching.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig

/**
 * Lógica pura del "vigilante LAN": decide qué routers descubiertos son
 * potencialmente nuevos, es decir, que todavía no están registrados en la app.
 */
object LanWatch {
    /** Clave estable por dispositivo: MAC (solo letras y dígitos) si existe, si no el host. */
    fun key(d: DiscoveredRouter): String =
        d.mac.uppercase().filter { it.isLetterOrDigit() }.ifBlank { d.host }

    /** Nombre genérico de fábrica (p. ej. "MikroTik" por defecto), no identifica al cliente. */
    fun isFactoryName(name: String): Boolean = name.isBlank() || name.equals("MikroTik", ignoreCase = true)

    /**
     * Routers hallados que no están ignorados, cuyo host no está registrado,
     * cuya identidad (si no es genérica de fábrica) no coincide con ningún
     * router registrado, y que tienen un host no vacío.
     * [ignored] son claves (MAC/host) que el usuario ya vio o marcó.
     */
    fun newcomers(
        found: List<DiscoveredRouter>,
        routers: List<RouterConfig>,
        ignored: Set<String>,
    ): List<DiscoveredRouter> = found.filter { d ->
        val noIgnorado = key(d) !in ignored
        // Host comparison ignores case. Matching by identity against identityName or name is
        // skipped for factory names, because a default name doesn't single out any client's
        // router.
        val yaRegistrado = routers.any { it.host.equals(d.host, ignoreCase = true) } ||
            (!isFactoryName(d.identity) &&
                routers.any { it.identityName.equals(d.identity, true) || it.name.equals(d.identity, true) })
        // A device with a blank host is dropped even when it passes both other checks.
        val hostValido = d.host.isNotBlank()
        noIgnorado && !yaRegistrado && hostValido
    }
}
