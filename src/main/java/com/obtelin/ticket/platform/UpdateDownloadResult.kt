/*
 * Result of an update download: either a ready file path or a failure reason.
 */
package com.obtelin.ticket.platform

sealed interface UpdateDownloadResult {
    /** Path to the downloaded file. */
    data class Ready(val path: String) : UpdateDownloadResult
    /** Download failed, with the reason. */
    data class Failed(val reason: String) : UpdateDownloadResult
}
