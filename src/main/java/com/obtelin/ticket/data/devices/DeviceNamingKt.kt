/*
 * Writes a sanitized name into the comment of every DHCP lease whose MAC matches, ignoring case.
 * runCatching turns any failed require or getOrThrow into a failed Result.
 */
@file:JvmName("DeviceNamingKt")

package com.obtelin.ticket.data.devices

import com.obtelin.ticket.data.security.RouterOps

/**
 * Écrit le nom dans le commentaire de chaque bail DHCP de la MAC.
 *
 * Si l'écriture échoue (bail dynamique), le bail est d'abord rendu statique
 * avec `make-static`, puis renommé.
 */
suspend fun RouterOps.renameDevice(mac: String, name: String): Result<Int> = runCatching {
    val clean = DeviceNaming.sanitize(name)
    require(mac.isNotBlank()) { "adresse MAC inconnue" }
    val leases = list("/ip/dhcp-server/lease").getOrThrow().filter {
        it["mac-address"].equals(mac, ignoreCase = true)
    }
    require(leases.isNotEmpty()) {
        "aucun bail DHCP pour $mac : l'appareil a une adresse fixe, nommez-le dans l'appareil lui-même"
    }
    for (lease in leases) {
        val id = lease[".id"] ?: continue
        val set = set("/ip/dhcp-server/lease", id, mapOf("comment" to clean))
        // If make-static or the retry fails, the loop stops and leases renamed earlier keep their
        // new name.
        if (set.isFailure) {
            // bail dynamique : on le fige puis on renomme.
            run("/ip/dhcp-server/lease/make-static", mapOf("numbers" to id)).getOrThrow()
            set("/ip/dhcp-server/lease", id, mapOf("comment" to clean)).getOrThrow()
        }
    }
    // The count includes leases skipped for having no ".id".
    leases.size
}
