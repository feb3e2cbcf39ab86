/*
 * Applies Wi-Fi settings to a MikroTik router during automatic setup and returns a summary line,
 * or null when Wi-Fi is not configured or nothing needs changing. It reads the wireless,
 * security-profile and wifi tables and hands them to RouterAutoSetup.wifiOps, which computes the
 * edits. It then tries to install a scheduler task that runs those edits. If the audit blocks the
 * scheduler or any step of it throws, each edit is set directly instead.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

/** Les réglages Wi-Fi sont appliqués comme tâche planifiée différée
 *  quand le scheduler est libre, sinon en direct. */
suspend fun routerAutoSetupWifiStep(
    options: RouterAutoSetup.Options,
    client: MikrotikClient,
    audit: RouterAutoSetup.Audit,
): String? {
    // A non-blank password with KEEP upgrades security to WPA, so the password is never silently
    // dropped.
    val wifiSecurity = if (options.wifiSecurity == RouterAutoSetup.WifiSecurity.KEEP && options.wifiPassword.isNotBlank())
        RouterAutoSetup.WifiSecurity.WPA else options.wifiSecurity
    if (!options.configureWifi) return null
    val ssid = options.ssid.trim()
    val pass = if (wifiSecurity == RouterAutoSetup.WifiSecurity.WPA) options.wifiPassword.trim() else ""
    // Checked after trimming: for example, "  abc  " becomes "abc", which is 3 characters, so this
    // throws IllegalArgumentException before the router is touched.
    require(!(wifiSecurity == RouterAutoSetup.WifiSecurity.WPA && pass.length < 8)) { "Mot de passe Wi-Fi : 8 caractères minimum" }

    // A failed table read counts as an empty table, so wifiOps sees only the tables that could be
    // read.
    val wirelessRows = client.listTable("/interface/wireless").getOrDefault(emptyList())
    val securityProfiles = client.listTable("/interface/wireless/security-profiles").getOrDefault(emptyList())
    val wifiRows = client.listTable("/interface/wifi").getOrDefault(emptyList())
    val ops = RouterAutoSetup.wifiOps(wirelessRows, securityProfiles, wifiRows, ssid, wifiSecurity, pass, options.optimize)
    if (ops.isEmpty()) return null

    var deferred = false
    if ("scheduler" !in audit.blockedFeatures) {
        runCatching {
            val schedulers = client.listTable("/system/scheduler").getOrDefault(emptyList())
            // Earlier tasks with this name are removed first, so only one copy remains after the
            // add.
            schedulers.filter { it["name"] == "jpc-setup-wifi" }
                .forEach { it[".id"]?.let { id -> client.removeRow("/system/scheduler", id) } }
            client.addRow("/system/scheduler", mapOf(
                "name" to "jpc-setup-wifi",
                "interval" to "3s",
                "on-event" to RouterAutoSetup.wifiTaskScript(ops.map { it.script() }),
                "comment" to "ObteLin Setup : application du Wi-Fi (se supprime toute seule)",
            )).getOrThrow()
        }.onSuccess {
            // Only set when the add succeeded, because getOrThrow turns a failed add into the
            // direct path below.
            deferred = true
        }
    }
    // Application directe : une erreur sur le dernier réglage est ignorée
    if (!deferred) ops.forEachIndexed { i, op ->
        val r = client.setRow(op.path, op.id, op.params)
        if (r.isFailure && i != ops.lastIndex) r.getOrThrow()
    }
    val securityLabel = when {
        wifiSecurity == RouterAutoSetup.WifiSecurity.OPEN -> " \u00b7 ouvert (acc\u00e8s par le portail)"
        wifiSecurity == RouterAutoSetup.WifiSecurity.WPA -> " \u00b7 prot\u00e9g\u00e9 WPA2"
        else -> " \u00b7 s\u00e9curit\u00e9 inchang\u00e9e"
    }
    val ssidLabel = if (ssid.isNotBlank()) " \u00b7 \u00ab $ssid \u00bb" else ""
    // For example, 2 edits, SSID "Cafe", WPA and deferred give a count of 2, the quoted SSID, the
    // WPA2 label and the 3 s notice.
    return "${ops.size} r\u00e9glage(s) radio$ssidLabel$securityLabel" +
        (if (deferred) " \u2014 appliqu\u00e9 par le routeur dans 3 s" else "") +
        " ; les appareils en Wi-Fi se reconnectent au nouveau r\u00e9seau"
}
