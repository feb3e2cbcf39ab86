/*
 * Holds the helpers for automatic MikroTik router setup. It reads tables so that any failure other
 * than cancellation becomes an empty list, and reports which required features device-mode
 * explicitly refuses. It also maps a RouterOS version to the name of its full device mode.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.concurrent.CancellationException

/**
 * Logique de mise en place automatique du routeur MikroTik.
 */
object RouterAutoSetup {

    const val WIFI_TASK = "jpc-setup-wifi"

    const val NTP_SERVERS = "162.159.200.123,216.239.35.0,pool.ntp.org"

    /** Fonctions indispensables au fonctionnement du commerce. */
    val REQUIRED_FEATURES = linkedMapOf(
        "hotspot" to "la zone Wi-Fi (portail de connexion)",
        "scheduler" to "l'expiration automatique des jetons",
        "fetch" to "les mises à jour, le test de débit et l'accès distant"
    )


    /** Lit une table, ou liste vide si la fonction est absente/inaccessible. */
    private suspend fun MikrotikClient.read(path: String): List<Map<String, String>> {
        val result = listTable(path)
        // L'annulation de la coroutine doit toujours être propagée.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // Any other failure yields an empty list, so callers cannot tell a missing feature from a
        // read error.
        return result.getOrDefault(emptyList())
    }


    /**
     * Analyse la ligne /system/device-mode : retourne (mode, fonctions requises
     * actuellement bloquées). Une fonction est considérée bloquée si elle est
     * explicitement refusée ("no"/"false").
     */
    private fun parseDeviceMode(row: Map<String, String>?): Pair<String?, List<String>> {
        if (row.isNullOrEmpty()) return null to emptyList()
        // A missing key counts as allowed, and linkedMapOf keeps the blocked names in declaration
        // order.
        val blocked = REQUIRED_FEATURES.keys.filter { row[it] == "no" || row[it] == "false" }
        return row["mode"] to blocked
    }



    private fun yes(v: String) = v == "true" || v == "yes"



    /** Convertit une version RouterOS ("7.14.3 (stable)") en (majeur, mineur). */
    fun parseVersion(v: String): Pair<Int, Int> {
        // "7.14.3 (stable)" becomes "7.14.3", which splits into ["7","14","3"] and gives (7, 14).
        val parts = v.trim().substringBefore(' ').split('.')
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        // A non-numeric part falls back to 0, so an empty string gives (0, 0).
        val minor = parts.getOrNull(1)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
        return major to minor
    }

    /**
     * Nom du mode COMPLET correspondant à la version : "enterprise" (≤ 7.16) ou
     * "advanced" (≥ 7.17).
     */
    fun fullModeName(version: String): String {
        val (major, minor) = parseVersion(version)
        // 7.16 gives "enterprise", and 7.17 or 8.0 gives "advanced". An unparseable version, read
        // as (0, 0), gives "enterprise".
        return if (major > 7 || (major == 7 && minor >= 17)) "advanced" else "enterprise"
    }


}
