/*
 * Runs router setup steps one at a time and keeps each step's status in one shared mutable list,
 * sending a fresh snapshot to a callback after every change. applyStepsRun wraps a step's block:
 * it marks the step running, then done, skipped or failed. After a lost link it tries the step
 * once more, but only if a reconnect callback succeeds. If the router does not come back, a shared
 * flag makes all later steps fail without running. applyProgress turns the snapshots into a
 * finished fraction and the title of the running step. Small helpers size address pools, read the
 * first firewall rule id and label hotspot settings, and Audit holds the result of inspecting the
 * device.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

object RouterAutoSetup {

    // Taille d'une plage d'adresses « début-fin » (0 si illisible).
    private fun poolSize(range: String): Long {
        val parts = range.split('-')
        if (parts.size != 2) return 0
        fun n(ip: String): Long =
            ip.split('.').fold(0L) { acc, s -> acc * 256 + s.toLong() }
        return try { n(parts[1].trim()) - n(parts[0].trim()) + 1 } catch (_: Exception) { 0 }
    }

    /**
     * An unknown id changes nothing and sends no snapshot; detail defaults to empty, so each
     * status change also clears the previous detail.
     */
    private fun applyStepsSet(steps: MutableList<Step>, onStep: (List<Step>) -> Unit, id: String, status: StepStatus, detail: String = "") {
        val i = steps.indexOfFirst { it.id == id }
        if (i >= 0) { steps[i] = steps[i].copy(status = status, detail = detail); onStep(steps.toList()) }
    }

    // Exécute une étape (si elle existe et est sélectionnée) avec UNE nouvelle tentative si la
    // liaison tombe. Routeur qui ne revient pas → l'étape échoue et les suivantes ne sont plus exécutées.
    // Un bloc qui renvoie null signale une étape « Déjà en place ».
    private suspend fun applyStepsRun(
        steps: MutableList<Step>,
        applySet: Set<String>?,
        linkDown: Ref.BooleanRef,
        onEnsureLink: (suspend () -> Boolean)?,
        onStep: (List<Step>) -> Unit,
        id: String,
        block: suspend () -> String?
    ) {
        // Steps missing from the list or left out of a non-null applySet are ignored silently and
        // keep their current status.
        if (steps.none { it.id == id }) return
        if (applySet != null && id !in applySet) return
        // linkDown is shared by every call in one run, so once an earlier step gave up on the
        // router, later steps are marked failed without running.
        if (linkDown.element) {
            applyStepsSet(steps, onStep, id, StepStatus.FAILED, "Non exécutée : routeur injoignable (relancez quand il répond)"); return
        }
        // Étape en cours.
        applyStepsSet(steps, onStep, id, StepStatus.RUNNING)
        // There are at most two attempts, and the second one is reached only through return@repeat
        // after a successful reconnect.
        repeat(2) { attempt ->
            try {
                // Cancellation is rethrown before the generic catch, so stopping the coroutine is
                // never recorded as a failed step.
                val d = block()
                if (d == null) applyStepsSet(steps, onStep, id, StepStatus.SKIPPED, "Déjà en place")
                else applyStepsSet(steps, onStep, id, StepStatus.DONE, d)
                return
            } catch (e: CancellationException) { throw e }
            catch (e: Skip) { applyStepsSet(steps, onStep, id, StepStatus.SKIPPED, e.message ?: ""); return }
            catch (e: Throwable) {
                // The retry happens only for a link-loss error on the first attempt and only when
                // a reconnect callback exists; any other error fails the step at once.
                if (isLinkLoss(e) && attempt == 0 && onEnsureLink != null) {
                    applyStepsSet(steps, onStep, id, StepStatus.RUNNING, "Liaison coupée : attente du routeur…")
                    if (onEnsureLink()) return@repeat  // reconnecté → nouvelle tentative
                    linkDown.element = true            // ne revient pas → les étapes suivantes ne sont plus exécutées
                }
                // When the exception has no message, the detail falls back to the exception's
                // class name.
                applyStepsSet(steps, onStep, id, StepStatus.FAILED, e.message ?: e::class.simpleName ?: "")
                return
            }
        }
    }

    // Progression : part des étapes terminées et titre de l'étape en cours.
    private fun applyProgress(onStep: (Float, String) -> Unit): (List<Step>) -> Unit = { steps ->
        val done = steps.count { it.status != StepStatus.PENDING && it.status != StepStatus.RUNNING }
        onStep(done.toFloat() / steps.size.coerceAtLeast(1), steps.firstOrNull { it.status == StepStatus.RUNNING }?.title ?: "…")
    }

    // .id de la première règle du pare-feu (null si aucune ou en cas d'échec de lecture).
    private suspend fun optimizeThroughputFirst(client: MikrotikClient): String? {
        // A failed read becomes an empty list, so a read error and an empty filter table both
        // return null.
        val rules = client.listTable("/ip/firewall/filter").getOrNull().orEmpty()
        return rules.firstOrNull()?.get(".id")
    }

    /**
     * Any key other than the two listed gets the portal-address label.
     */
    private fun hotspotLabel(v: String): CharSequence = when (v) {
        "html-directory" -> "dossier des pages"
        "login-by" -> "connexion par code"
        else -> "adresse du portail"
    }

    private suspend fun repairHotspotTable(client: MikrotikClient, p: String): List<Map<String, String>> =
        read(client, p)

    /** Étape ignorée volontairement, avec sa raison. */
    private class Skip(reason: String) : Exception(reason)

    /**
     * For progress, PENDING and RUNNING count as unfinished and every other status counts as
     * finished, so 3 finished steps out of 4 gives 0.75.
     */
    enum class StepStatus { PENDING, RUNNING, DONE, SKIPPED, FAILED }

    /**
     * Résultat de l'audit de l'appareil.
     */
    class Audit(
        val version: String, val board: String, val identity: String,
        val deviceMode: String?,
        /** Fonctions bloquées sur l'appareil. */
        val blockedFeatures: List<String>,
        val wan: String?, val wanHasInternet: Boolean, val wanHasDhcpClient: Boolean,
        val lanBridge: String?, val lanAddress: String?, val freePorts: List<String>,
        val wireless: List<String>, val wifi7: List<String>, val hasMasquerade: Boolean,
        val dnsServers: String, val dnsRemote: Boolean, val dnsProtected: Boolean,
        val hotspotServers: List<String>, val ntpEnabled: Boolean, val insecureServices: List<String>,
        val checks: List<Check>,
        /** SSID Wi-Fi actuel. */
        val ssid: String = "",
        /** État des ports. */
        val ports: List<PortInfo> = emptyList(),
        /** Interfaces client PPPoE existantes. */
        val pppoeClients: List<String> = emptyList(),
        /** Fuseau horaire RouterOS. */
        val timezone: String = "auto",
        /** Nombre de cœurs CPU. */
        val cpuCount: Int = 1,
        /** Uptime système. */
        val uptime: String = "",
        /** Le Wi-Fi principal est-il ouvert (sans mot de passe) ? */
        val wifiOpen: Boolean? = null,
        /** Nom DNS du portail d'un hotspot existant. */
        val hotspotDnsName: String = "",
        /** Pont WAN existant : son nom, son port et ses réseaux. */
        val wanBridge: String? = null,
        val wanBridgePort: String? = null,
        val wanNetworks: List<String> = emptyList())

}
