/*
 * Desktop versions of the shared platform hooks: data directory, private-address test and device
 * and version details, with background jobs, notifications and network events left empty.
 */
package com.obtelin.ticket.platform

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Uses APPDATA/ObteLin when APPDATA is set, else ~/.obtelin/ObteLin, calling mkdirs on every call.
 */
internal fun desktopDataDir(): File =
    File(System.getenv("APPDATA") ?: File(System.getProperty("user.home"), ".obtelin").path, "ObteLin").also { it.mkdirs() }

fun isPrivateHost(host: String): Boolean {
    // Any non-numeric part returns false at once, so host names and IPv6 text never count as
    // private.
    val octets = host.trim().split(".").map { it.toIntOrNull() ?: return false }
    if (octets.size != 4 || octets.any { it !in 0..255 }) return false
    val (a, b) = octets
    return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)
}

fun deviceDescription(): Pair<String, String> =
    (System.getenv("COMPUTERNAME") ?: "PC") to "${System.getProperty("os.name")} ${System.getProperty("os.version")}"

// Desktop has no OS job to (re)schedule for background monitoring.
fun scheduleBackgroundMonitoring(intervalMinutes: Int) { }
fun cancelBackgroundMonitoring() { }

/** No network-change events on desktop. */
fun networkChanges(): Flow<Long> = emptyFlow()

// No in-app auto-update on Windows; version info comes from system properties.
fun appVersionCode(): Long = System.getProperty("obtelin.versionCode")?.toLongOrNull() ?: 0L
fun appVersionName(): String = System.getProperty("obtelin.versionName") ?: "desktop"
/**
 * Every network is reported as unmetered.
 */
fun isUnmeteredNetwork(): Boolean = true

fun isIosPlatform(): Boolean = false

// Notifications are not shown on desktop.
fun showNotification(id: Int, title: String, body: String, priority: NotifyPriority) { }

// Sounds are played through the desktop tone generator.
fun playPlatformSound(sound: JpSound) = DesktopTones.play(sound)
