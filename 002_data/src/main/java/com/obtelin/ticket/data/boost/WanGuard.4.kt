/*
 * Builds a one-shot snapshot of the router for the WAN guard by reading rows through RouterOps and
 * folding them into a WanGuardStatus. Reads of the script environment, health and log are wrapped
 * in runCatching, so their failures become empty data, while failures reading scripts, resources,
 * clock or uplinks reach the caller. Uplink ports are gathered before the log is read, and the
 * guard script's comment supplies the config that picks the primary uplink.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows

class WanGuard(private val ops: RouterOps) {

    // 路由器關鍵資訊：腳本 + 環境（連續失敗）+ 系統資源 + 硬體健康 + 系統時鐘 + uplink + log。
    suspend fun status(): WanGuardStatus {
        val scripts = ops.rows("/system/script")
        val guard = scripts.firstOrNull { it["name"] == "jpc-wan-guard" }
        val histSrc = scripts.firstOrNull { it["name"] == "jpc-wan-hist" }?.get("source").orEmpty()
        // If a variable name repeats, associate keeps the last row's value, and a missing name or
        // value becomes an empty string.
        val env = runCatching { ops.rows("/system/script/environment") }
            .getOrDefault(emptyList()).associate { (it["name"] ?: "") to (it["value"] ?: "") }
        // jpcWanFail：連續失敗次數；≥2 才判定斷線
        val failCount = env["jpcWanFail"]?.toIntOrNull() ?: 0
        val res = ops.rows("/system/resource").firstOrNull().orEmpty()
        val health = runCatching { ops.rows("/system/health") }.getOrDefault(emptyList())
        val clock = ops.rows("/system/clock").firstOrNull().orEmpty()
        val links = uplinks()
        val ports = links.map { it.port }.filter { it.isNotBlank() }.toSet()
        val log = runCatching { usefulLog(ops.rows("/log"), ports) }
            .getOrDefault(emptyList())
        val config = guard?.get("comment")?.let { parseConfig(it) }
        // If the config is null or no uplink client matches it, primaryLink is null, so notHome
        // stays false.
        val primaryLink = links.firstOrNull { it.client == config?.primary }
        val history = parseHistory(histSrc)
        val live = WanLive(
            out = failCount >= 2,
            failStreak = failCount,
            cause = env["jpcWanCause"]?.let { WanCause.of(it) },
            reversed = env["jpcWanMicro"]?.toIntOrNull() ?: 0,
            // 主線實際運作在更遠 hop（>2）＝卡在備援才提示
            notHome = primaryLink != null && primaryLink.distance > 2,
        )
        val totalMemory = res["total-memory"]?.toLongOrNull()
        val freeMemory = res["free-memory"]?.toLongOrNull()
        // memFreePercent is set only when both memory values parse and the total is positive, so
        // 32000000 free of 128000000 gives 25, with integer division truncating.
        return WanGuardStatus(
            installed = guard != null,
            config = config,
            uplinks = links,
            history = history,
            live = live,
            uptime = res["uptime"].orEmpty(),
            cpuLoad = res["cpu-load"]?.toIntOrNull(),
            memFreePercent = if (freeMemory != null) totalMemory?.takeIf { it > 0 }?.let { (freeMemory * 100 / it).toInt() } else null,
            temperature = status(health, "temperature").orEmpty(),
            voltage = status(health, "voltage").orEmpty(),
            todayEpochDay = epochDay("${clock["date"].orEmpty()} ${clock["time"].orEmpty()}"),
            log = log,
        )
    }
}
