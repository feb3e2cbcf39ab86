package com.obtelin.ticket.data.update

import com.obtelin.ticket.data.cloud.AppVersionInfo

/**
 * 一次已发现的更新：服务端给出的版本信息 + 当前版本号 + 是否强制。
 */
data class AppUpdateInfo(
    val remote: AppVersionInfo,
    val currentCode: Long,
    val forced: Boolean,
    val autoInstall: Boolean = false,
)
