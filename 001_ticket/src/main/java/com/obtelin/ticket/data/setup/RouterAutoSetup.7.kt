/*
 * Reads and edits a MikroTik RouterOS router through a MikrotikClient, and turns the results into
 * report text. wifiOps compares wireless, security-profile and wifi tables that were already read
 * from the router against the requested SSID and security, and returns only the edits that would
 * change something. wifiTaskScript wraps command strings into a scheduler script that runs once
 * and then removes itself. apply hands the work to applySteps, turns each reported list of steps
 * into a progress fraction, and formats the final steps as report lines. isLinkLoss sorts errors
 * by message text, so callers can tell a dropped link from other failures.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.Locale

/**
 * The class has no fields, so its methods depend only on their arguments and can be called in any
 * order.
 */
class RouterAutoSetup {

    /**
     * apply counts DONE, SKIPPED and FAILED as finished when it computes progress; only PENDING
     * and RUNNING are still open.
     */
    enum class StepStatus { PENDING, RUNNING, DONE, SKIPPED, FAILED }

    /**
     * KEEP leaves all security settings untouched. OPEN clears them, and WPA sets the given
     * passphrase.
     */
    enum class WifiSecurity { OPEN, KEEP, WPA }

    /** Vrai si l'erreur (ou sa cause) ressemble à une perte du lien avec le routeur. */
    fun isLinkLoss(t: Throwable): Boolean {
        // The message and the cause's message are joined and lowercased with Locale.ROOT, so
        // matching does not depend on the device language; a null message counts as empty.
        val m = ((t.message ?: "") + " " + (t.cause?.message ?: "")).lowercase(Locale.ROOT)
        // The check looks for substrings anywhere in the text, so a message such as "read timed
        // out after 5s" matches "timed out".
        return listOf(
            "timed out",
            "connexion perdue",
            "injoignable",
            "interrompue",
            "connection reset",
            "broken pipe",
            "socket closed",
            "connection refused",
        ).any { m.contains(it) }
    }

    /**
     * Fige l'adresse MAC courante du pont (auto-mac=no, admin-mac). Retourne une
     * mention pour la checklist, ou null si l'adresse n'a pas besoin (ou ne peut
     * pas) être figée : pont absent, MAC vide ou nulle, ou déjà figée.
     */
    suspend fun pinBridgeMac(client: MikrotikClient, bridge: String?): String? {
        if (bridge.isNullOrBlank()) return null
        // If the bridge table cannot be read, or no row has this name, the method returns null and
        // the error is dropped.
        val br = client.listTable("/interface/bridge").getOrElse { return null }
            .firstOrNull { it["name"] == bridge } ?: return null
        val autoSet = br["auto-mac"]
        // Trimming '0' and ':' from both ends catches an all-zero MAC, so "00:00:00:00:00:00"
        // becomes empty and is rejected.
        val mac = br["mac-address"]?.takeIf { it.isNotBlank() }
            ?.takeIf { it.trim('0', ':').isNotEmpty() } ?: return null
        // RouterOS may report the setting as "false" or as "no", and both mean the MAC is already
        // fixed.
        if (autoSet == "false" || autoSet == "no") return null
        val id = br[".id"] ?: return null
        // Unlike the read above, a failed write is thrown to the caller.
        client.setRow("/interface/bridge", id, mapOf("auto-mac" to "no", "admin-mac" to mac)).getOrThrow()
        return "MAC du pont figée ($mac)"
    }

    /** Chaîne RouterOS entre guillemets, avec \, " et $ échappés. */
    fun rosString(v: String): String {
        // Backslashes are escaped first; otherwise the backslashes added before quotes and $ would
        // be doubled again. For example, a"b becomes "a\"b".
        val escaped = v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
        return "\"$escaped\""
    }

    /**
     * Constitution des opérations Wi-Fi, à partir des tables déjà lues sur le
     * routeur ([wireless]/[profiles]/[wifi]) ; ne crée pas les éléments absents.
     * Les opérations sur les profils de sécurité viennent en premier, puis celles
     * sur les radios. [tune] ajoute les réglages d'optimisation des radios
     * physiques.
     */
    fun wifiOps(
        wireless: List<Map<String, String>>,
        profiles: List<Map<String, String>>,
        wifi: List<Map<String, String>>,
        ssid: String,
        sec: WifiSecurity,
        pass: String,
        tune: Boolean = false,
    ): List<WifiOp> {
        val secOps = mutableListOf<WifiOp>()
        val ops = mutableListOf<WifiOp>()
        // Several radios can share one profile, and secDone makes sure each profile gets at most
        // one operation.
        val secDone = mutableSetOf<String>()
        for (wl in wireless) {
            val name = wl["name"] ?: continue
            val id = wl[".id"] ?: continue
            if (sec != WifiSecurity.KEEP) {
                // A missing or blank profile name falls back to "default".
                val spn = wl["security-profile"]?.takeIf { it.isNotBlank() } ?: "default"
                val sp = profiles.firstOrNull { it["name"] == spn }
                val spid = sp?.get(".id")
                if (sp != null && spid != null && secDone.add(spn)) {
                    // An operation is added only when the profile differs from the request, so
                    // running this again on an already configured router adds none.
                    if (sec == WifiSecurity.OPEN && sp["mode"] != "none") {
                        secOps += WifiOp("/interface/wireless/security-profiles", spid, spn,
                            mapOf("mode" to "none"))
                    } else if (sec == WifiSecurity.WPA &&
                        (sp["mode"] != "dynamic-keys" || sp["wpa2-pre-shared-key"] != pass)
                    ) {
                        secOps += WifiOp("/interface/wireless/security-profiles", spid, spn, mapOf(
                            "mode" to "dynamic-keys",
                            "authentication-types" to "wpa2-psk",
                            "wpa2-pre-shared-key" to pass,
                        ))
                    }
                }
            }
            val props = mutableMapOf<String, String>()
            if (wl["disabled"] == "true") props["disabled"] = "no"
            // Radio physique qui n'est ni en ap-bridge ni en bridge : passage en point d'accès.
            if (wl["interface-type"] != "virtual" && wl["mode"] != "ap-bridge" && wl["mode"] != "bridge") {
                props["mode"] = "ap-bridge"
            }
            if (tune && wl["interface-type"] != "virtual") {
                // Réglages d'optimisation, seulement pour les propriétés présentes
                // sur la radio et dont la valeur diffère.
                val want = mapOf(
                    "wmm-support" to "enabled",
                    "adaptive-noise-immunity" to "ap-and-client-mode",
                    "multicast-helper" to "full",
                )
                for ((key, value) in want) {
                    // Keys the radio does not report are skipped, so older radios are not sent
                    // properties they lack.
                    if (wl.containsKey(key) && wl[key] != value) props[key] = value
                }
            }
            // SSID demandé, s'il n'est pas vide et diffère de l'actuel.
            if (ssid.isNotBlank() && wl["ssid"] != ssid) props["ssid"] = ssid
            if (props.isNotEmpty()) ops += WifiOp("/interface/wireless", id, name, props)
        }
        for (wf in wifi) {
            val name = wf["name"] ?: continue
            val id = wf[".id"] ?: continue
            val props = mutableMapOf<String, String>()
            if (wf["disabled"] == "true") props["disabled"] = "no"
            // Only the passphrase is compared. If it already matches, the authentication types are
            // not checked.
            if (sec == WifiSecurity.WPA && wf["security.passphrase"] != pass) {
                props["security.authentication-types"] = "wpa2-psk,wpa3-psk"
                props["security.passphrase"] = pass
            }
            if (sec == WifiSecurity.OPEN) {
                val at = wf["security.authentication-types"]
                // Both fields are set to empty strings, and only when authentication types are
                // currently set.
                if (!at.isNullOrBlank()) {
                    props["security.authentication-types"] = ""
                    props["security.passphrase"] = ""
                }
            }
            if (ssid.isNotBlank()) {
                // Falls back to the plain "ssid" key when "configuration.ssid" is absent.
                val cur = wf["configuration.ssid"] ?: wf["ssid"]
                if (cur != ssid) props["configuration.ssid"] = ssid
            }
            if (props.isNotEmpty()) ops += WifiOp("/interface/wifi", id, name, props)
        }
        return secOps + ops
    }

    /**
     * Script de tâche planifiée : se désactive, exécute chaque commande de
     * [cmds] dans son propre [:do] (une erreur n'annule que cette commande),
     * journalise puis se supprime.
     */
    fun wifiTaskScript(cmds: List<String>): String {
        // The script finds its own entry by name, so the scheduler job must be named
        // jpc-setup-wifi.
        val self = "[find name=\"jpc-setup-wifi\"]"
        // For cmds ["a","b"] the result is "disable; :do { a } on-error=…; :do { b } on-error=…;
        // :log info …; remove". The job disables itself first so that it does not run again.
        return (
            listOf("/system scheduler disable $self") +
                cmds.map { cmd -> ":do { $cmd } on-error={ :log warning (\"jpc-setup wifi: echec\") }" } +
                listOf(":log info \"jpc-setup: Wi-Fi applique\"", "/system scheduler remove $self")
        ).joinToString("; ")
    }

    /**
     * Applique la configuration demandée via [applySteps]. [onStep] reçoit la
     * progression (0..1) et un libellé. Renvoie la liste des étapes en clair
     * pour le rapport.
     */
    suspend fun apply(
        client: MikrotikClient,
        audit: Audit,
        opt: Options,
        onStep: (Float, String) -> Unit = { _, _ -> },
    ): List<String> {
        val results = applySteps(client, audit, opt, { steps: List<Step> ->
            val total = steps.size.coerceAtLeast(1)
            val finished = steps.count { it.status != StepStatus.PENDING && it.status != StepStatus.RUNNING }
            val current = steps.firstOrNull { it.status == StepStatus.RUNNING }?.title ?: ""
            onStep(finished.toFloat() / total, current)
        })
        // 1f is always sent at the end, whether or not some steps failed.
        onStep(1f, "Terminé")
        return results.map { s ->
            when (s.status) {
                StepStatus.DONE -> "✓ ${s.title}" + if (s.detail.isNotBlank()) " — ${s.detail}" else ""
                // A failed step always gets a dash, even when its detail is blank. SKIPPED steps,
                // and any still PENDING or RUNNING, fall under the bullet branch.
                StepStatus.FAILED -> "✗ ${s.title} — ${s.detail}"
                else -> "• ${s.title}" + if (s.detail.isNotBlank()) " — ${s.detail}" else ""
            }
        }
    }

    /** Sous-réseau /24 de [gateway]. */
    fun subnetOf(gateway: String): String = cidr24(gateway)
}
