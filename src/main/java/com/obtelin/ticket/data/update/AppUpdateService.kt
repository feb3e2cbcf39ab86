/*
 * Decides whether a newer client build is offered, and pre-downloads it. AppPreferences is the
 * shared state: check applies the forced and snooze rules using the dismissed code, prefetch
 * stores the path and code of a downloaded package, preparedPath reads those back, and snooze
 * writes the dismissed code.
 */
package com.obtelin.ticket.data.update

import com.obtelin.ticket.data.cloud.AppPingRequest
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.platform.AppUpdateInstaller
import com.obtelin.ticket.platform.UpdateDownloadResult
import com.obtelin.ticket.platform.appVersionCode
import com.obtelin.ticket.platform.appVersionName
import com.obtelin.ticket.platform.deviceDescription
import com.obtelin.ticket.platform.isIosPlatform
import com.obtelin.ticket.platform.isUnmeteredNetwork

/**
 * 客户端自动更新 + 心跳上报的协调层。
 *
 * 这里只放版本判定与预下载策略；具体的下载安装包由平台透过 [AppUpdateInstaller] 接口实现。
 */
class AppUpdateService(
    private val api: ObteLinApiClient,
    private val prefs: AppPreferences,
) {
    /**
     * 上报一次心跳。设备信息取不到时以空串上报；上报结果不回传给调用方。
     */
    suspend fun ping(routers: Int, signedIn: Boolean) {
        // runCatching absorbs any exception from deviceDescription, so the ping is still sent,
        // with empty model and os.
        val (model, os) = runCatching { deviceDescription() }.getOrDefault("" to "")
        api.appPing(
            AppPingRequest(
                prefs.installId,
                if (isIosPlatform()) "ios" else "android",
                appVersionCode(),
                appVersionName(),
                os,
                model,
                routers,
                signedIn,
            )
        )
    }

    /**
     * 取云端最新版本做比对。网络失败返回 null。
     *
     * 返回值仅在"远端版本号严格大于当前版本号"且"客户端可下载该产物"时返回非 null。
     * 强制条件：远端 isForced 或 本地 < minSupportedCode。
     *
     * [ignoreSnooze] 后台预下载时传 true：只要云端还有更新就拉包，用户"稍后提醒"不该挡住预下载。
     */
    suspend fun check(ignoreSnooze: Boolean = false): AppUpdateInfo? {
        val current = appVersionCode()          // 版本号未知（<= 0）时不检查
        if (current <= 0) return null
        val remote = api.latestAppVersion().getOrNull() ?: return null
        // An equal or older remote code gives null, e.g. remote 42 against current 42.
        if (remote.versionCode <= current) return null
        if (remote.clientInstallUrl().isBlank()) return null   // 该平台没安装包，不打扰
        // Example: current 40, minSupportedCode 41 and isForced false still give forced true.
        val forced = remote.isForced || current < remote.minSupportedCode
        // 用户点过"稍后提醒"的版本不再提示；ignoreSnooze 可绕过。
        // 强制更新不查 snooze，持续提醒。
        if (!forced && !ignoreSnooze && prefs.dismissedUpdateCode >= remote.versionCode) return null
        return AppUpdateInfo(remote, current, forced)
    }

    /**
     * 后台预下载：有开关、非 iOS、网络非计费、云端有更新 → 把安装包拉到本机。
     * 下完只记录路径和版本号，不安装。已下好同版本则跳过。
     */
    suspend fun prefetch(installer: AppUpdateInstaller): Boolean {
        if (isIosPlatform() || !prefs.autoDownloadUpdatesWifi) return false
        if (!isUnmeteredNetwork()) return false          // 计费网络不预下载
        val info = check(ignoreSnooze = true) ?: return false
        val code = info.remote.versionCode
        // Both the stored code and the installer's own check must agree; a stale path or a
        // different code falls through to a fresh download.
        if (prefs.preparedUpdateCode == code &&
            installer.isPrepared(prefs.preparedUpdatePath, code)) return true   // 已下好
        // Any result other than Ready leaves prefs untouched and returns false.
        return when (val r = installer.download(info.remote.clientInstallUrl(), info.remote.clientInstallSha(), code) {}) {
            is UpdateDownloadResult.Ready -> {
                // Path and code are saved together so preparedPath can later match both against a
                // requested version.
                prefs.preparedUpdatePath = r.path; prefs.preparedUpdateCode = code; true
            }
            else -> false
        }
    }

    /** 返回已预下载且版本一致、可秒装的本地路径；否则 null */
    fun preparedPath(installer: AppUpdateInstaller, versionCode: Long): String? {
        val p = prefs.preparedUpdatePath
        // A package prepared for 42 is not offered for 43; a matching code still needs the
        // installer to confirm the file.
        return if (prefs.preparedUpdateCode == versionCode && installer.isPrepared(p, versionCode)) p else null
    }

    /** 用户点"稍后提醒"时记录已 snooze 的版本号，下次同版本不再弹 */
    fun snooze(versionCode: Long) { prefs.dismissedUpdateCode = versionCode }
}
