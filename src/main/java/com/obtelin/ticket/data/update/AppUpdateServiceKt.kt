@file:JvmName("AppUpdateServiceKt")

package com.obtelin.ticket.data.update

import com.obtelin.ticket.data.cloud.AppVersionInfo
import com.obtelin.ticket.platform.isIosPlatform

/** 取当前平台对应的安装包下载地址（iOS 优先 iosInstallUrl，为空退回 ipaUrl；其余走 apkUrl） */
fun AppVersionInfo.clientInstallUrl(): String =
    if (isIosPlatform()) iosInstallUrl.ifBlank { ipaUrl } else apkUrl

/** 当前平台安装包的 SHA-256（iOS 优先 iosSha256，为空退回 sha256） */
fun AppVersionInfo.clientInstallSha(): String =
    if (isIosPlatform()) iosSha256.ifBlank { sha256 } else sha256

/** 当前平台安装包大小（iOS 有 iosFileSize 时用它，否则用 fileSize） */
fun AppVersionInfo.clientInstallSize(): Long =
    if (isIosPlatform() && iosFileSize > 0) iosFileSize else fileSize
