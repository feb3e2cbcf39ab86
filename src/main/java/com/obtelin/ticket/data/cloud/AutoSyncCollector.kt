/*
 * Pushes to the cloud on each signal only while no hold is active and the user is logged in;
 * failures are swallowed so collection keeps running.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集一个待推送信号（`Unit`）。仅当自动推送未被暂停（`autoPushHold == 0`）且已登录时触发 [pushNow]。
 */
internal class AutoSyncCollector(
    private val service: CloudSyncService,
    private val scope: CoroutineScope
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (
            service.autoPushHold == 0 &&
            service.api.isLoggedIn()
        ) runCatching { service.pushNow() }
    }
}
