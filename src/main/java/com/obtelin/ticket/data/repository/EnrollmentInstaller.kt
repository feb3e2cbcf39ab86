/*
 * Installs a RouterOS script on the router, runs it detached, then polls the router log for a
 * marker line that the script writes when it finishes. Every remote step first calls validateSite,
 * and phase records the current step so any failure is rethrown as a RemoteActivationException
 * naming that step.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

internal suspend fun installEnrollmentScript(
    installer: MikrotikClient,
    script: String,
    marker: String,
    validateSite: () -> Unit
) {
    // Only markers like obtelin-installed-ab-12 pass, so the marker needs no escaping inside the
    // quoted log command.
    require(Regex("obtelin-installed-[a-zA-Z0-9-]+").matches(marker))
    val scriptName = "obtelin-provision"
    var phase = "Préparation du script local"
    try {
        // Removing every script with this name first means the lookup by name below finds only the
        // new row.
        for (row in installer.listTable("/system/script", mapOf("name" to scriptName)).getOrThrow()) {
            val id = row[".id"] ?: continue
            validateSite()
            installer.removeRow("/system/script", id).getOrThrow()
        }
        validateSite()
        // The script logs the marker once it has run to completion.
        installer.addRow(
            "/system/script",
            mapOf(
                "name" to scriptName,
                "policy" to "read,write,policy,test,sensitive",
                "source" to script + "\r\n:log info \"$marker\"\r\n"
            )
        ).getOrThrow()
        val id = installer.listTable("/system/script", mapOf("name" to scriptName)).getOrThrow().firstOrNull()
            ?.get(".id")
            ?: throw RemoteActivationException("Script local absent après création.")
        phase = "Exécution du script RouterOS"
        validateSite()
        installer.runDetached("/system/script/run", mapOf(".id" to id)).getOrThrow()
        phase = "Confirmation de fin d’installation"
        // Twelve polls 1500 ms apart give the script about 18 seconds to log the marker.
        repeat(12) {
            validateSite()
            if (installer.listTable("/log").getOrThrow().any { it["message"] == marker }) {
                // The removal result is not unwrapped, so a failed cleanup still returns as
                // success.
                installer.removeRow("/system/script", id)
                return
            }
            delay(1500)
        }
        throw RemoteActivationException(
            "Le routeur n’a pas confirmé la fin du script. Aucun second lancement automatique. Consultez son journal pour l’erreur d’installation."
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown as is, so it never becomes a RemoteActivationException.
        throw error
    } catch (error: Exception) {
        throw RemoteActivationException("$phase : ${remoteActivationError(error)}")
    }
}
