/*
 * Runs the captive-portal step of router auto-setup and returns a one-line status summary, with
 * its pieces joined by " · ". If the audit lists "hotspot" among blocked features, the step is
 * aborted with Skip. When hotspot servers already exist, they are repaired and reused, and the
 * requested portal domain is set if needed. Otherwise a new hotspot is provisioned on the LAN
 * bridge, followed by a coverage repair pass. Both branches call bypassConfigurator before
 * touching the hotspot.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Extrait de RouterAutoSetup.applySteps : step 11 (hotspot). */
internal suspend fun applyHotspot(
    a: RouterAutoSetup.Audit, client: MikrotikClient,
    lan: Ref.ObjectRef<String?>, gatewayIp: String, o: RouterAutoSetup.Options,
    poolStart: String, poolEnd: String
): String {
    // 11. PORTAIL CAPTIF
    if ("hotspot" in a.blockedFeatures)
        throw RouterAutoSetup.Skip("Bloqué par le mode appareil : débloquez-le puis relancez")
    return if (a.hotspotServers.isNotEmpty()) {
        // Il existe déjà un portail → on le RÉUTILISE (ne JAMAIS dupliquer).
        // On ne pose que le voile du configurateur et on le lit en confort.
        RouterAutoSetup.bypassConfigurator(client)
        val h = RouterAutoSetup.repairHotspot(client, lan = lan.element, gatewayIp = gatewayIp)
        // L'appelant a saisi un nom : on le pose comme adresse du portail.
        val reqName = o.dnsName.trim().lowercase(Locale.ROOT)
        // The domain is written only when the trimmed, lowercased name is non-blank and differs
        // from the audited hotspotDnsName. For example, " Wifi.Zone " becomes "wifi.zone", and
        // nothing is written if the audit already holds "wifi.zone".
        val nameP = if (reqName.isNotBlank() && reqName != a.hotspotDnsName) {
            RouterAutoSetup.setPortalDomain(client, reqName)
        } else null
        val parts = listOfNotNull(nameP) + h.fixes.map { it.note } +
            h.warnings.map { "⚠ $it" }
        // With no domain change, fixes or warnings, the summary reports only the covered
        // interfaces, or "—" when there are none.
        if (parts.isEmpty()) {
            val covered = h.covered.joinToString().ifBlank { "—" }
            "déjà en place · Wi-Fi couvert : $covered"
        } else {
            val covered = if (h.covered.isNotEmpty())
                " · couvert : ${h.covered.joinToString()}" else ""
            parts.joinToString(" · ") + covered
        }
    } else {
        // Provisioning a new hotspot requires the LAN bridge; a null element throws
        // IllegalStateException.
        val bridge = checkNotNull(lan.element) { "pont local absent" }
        RouterAutoSetup.bypassConfigurator(client)
        // DNS vide → défaut "wifi.zone".
        val dnsEff = o.dnsName.trim().lowercase(Locale.ROOT).ifBlank { "wifi.zone" }
        val failRes = client.provisionHotspot(bridge, gatewayIp, poolStart, poolEnd,
            dnsName = dnsEff, hotspotName = o.hotspotName, loginBy = o.loginBy).getOrThrow()
        // A failed provisionHotspot result throws. Any returned line starting with "✗" also aborts
        // the step, with that prefix removed from the message.
        failRes.firstOrNull { it.startsWith("✗") }?.let { throw IllegalStateException(it.removePrefix("✗ ")) }
        // Passe de couverture : le portail posé doit réellement servir tout le Wi-Fi.
        val cov = runCatching { RouterAutoSetup.repairHotspot(client, lan = bridge, gatewayIp) }.getOrNull()
        // The coverage pass is best-effort: a failure in repairHotspot gives null and an empty
        // note instead of failing the step.
        val covNote = cov?.let {
            it.fixes.joinToString("") { f -> " · " + f.note } +
                it.warnings.joinToString("") { w -> " · ⚠ " + w } +
                if (it.covered.isNotEmpty()) " · Wi-Fi couvert : " + it.covered.joinToString() else ""
        } ?: ""
        "portail sur $bridge · $dnsEff$covNote"
    }
}
