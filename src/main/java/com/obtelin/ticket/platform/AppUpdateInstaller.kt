/*
 * Update installer for this platform where every call fails or does nothing, so callers never see
 * a prepared or installable update.
 */
package com.obtelin.ticket.platform

/**
 * Auto-update is not available on Windows, so these are safe no-ops.
 */
class AppUpdateInstaller {
    /**
     * Ignores its arguments, never calls onProgress, and always returns a Failed result with a
     * French message.
     */
    suspend fun download(
        url: String,
        expectedSha256: String,
        expectedVersionCode: Long,
        onProgress: (Float) -> Unit,
    ): UpdateDownloadResult = UpdateDownloadResult.Failed("Mise à jour automatique non disponible sur Windows")

    fun isPrepared(path: String, versionCode: Long): Boolean = false

    fun canInstall(): Boolean = false

    fun install(path: String): Boolean = false

    fun openInstallPermissionSettings() { }
}
