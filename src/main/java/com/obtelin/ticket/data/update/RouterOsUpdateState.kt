/*
 * Holds a router's OS, firmware and package state and derives update flags from it, with all
 * version ordering done by compareVersions.
 */
package com.obtelin.ticket.data.update

data class RouterOsUpdateState(
    val installedVersion: String, val latestVersion: String, val channel: String, val status: String,
    val board: String, val architecture: String, val currentFirmware: String, val upgradeFirmware: String,
    val packages: List<RouterPackage>,
) {
    /**
     * Number before the first dot, 0 if not numeric: "6.49.10" gives 6.
     */
    val major: Int get() = installedVersion.substringBefore('.').toIntOrNull() ?: 0
    val updateAvailable: Boolean get() = latestVersion.isNotBlank() && installedVersion.isNotBlank() && compareVersions(latestVersion, installedVersion) > 0
    val downloaded: Boolean get() = status.contains("downloaded", true) && status.contains("reboot", true)
    val firmwareUpgradable: Boolean get() = currentFirmware.isNotBlank() && upgradeFirmware.isNotBlank() && compareVersions(upgradeFirmware, currentFirmware) > 0
    /**
     * First 1–3 digit number before %, e.g. "downloading 45%" gives 45; null if none.
     */
    val downloadPercent: Int? get() = Regex("(\\d{1,3})%").find(status)?.groupValues?.get(1)?.toIntOrNull()
    val channels: List<String> get() = if (major == 6) listOf("long-term", "stable", "testing", "development", "upgrade") else listOf("long-term", "stable", "testing", "development")

    companion object {
        // Numeric runs compared in order, missing ones as 0, only text before the first space
        // counts: "7.10" vs "7.9" returns 1; "7.1" equals "7.1.0".
        fun compareVersions(a: String, b: String): Int {
            fun parts(v: String) = Regex("\\d+").findAll(v.substringBefore(' ')).map { it.value.toInt() }.toList()
            val pa = parts(a); val pb = parts(b)
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
                if (d != 0) return d
            }
            return 0
        }
    }
}
