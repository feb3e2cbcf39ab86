/*
 * Holds one app release decoded from snake_case JSON: version numbers, changelog, forced-update
 * flags, and Android and iOS download links with their sizes and SHA-256 hashes.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to zero, an empty string or
 * false instead of failing.
 */
@Serializable
data class AppVersionInfo(
    @SerialName("version_code") val versionCode: Long = 0,
    @SerialName("version_name") val versionName: String = "",
    @SerialName("apk_url") val apkUrl: String = "",
    @SerialName("ipa_url") val ipaUrl: String = "",
    @SerialName("ios_install_url") val iosInstallUrl: String = "",
    val changelog: String = "",
    @SerialName("is_forced") val isForced: Boolean = false,
    @SerialName("min_supported_code") val minSupportedCode: Long = 0,
    @SerialName("file_size") val fileSize: Long = 0,
    val sha256: String = "",
    @SerialName("ios_file_size") val iosFileSize: Long = 0,
    @SerialName("ios_sha256") val iosSha256: String = ""
)
