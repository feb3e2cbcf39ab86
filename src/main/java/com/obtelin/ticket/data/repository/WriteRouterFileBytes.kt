/*
 * Uploads a byte array over SSH to the path given in clean on a router.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshPutBytes

/**
 * Uses the same credentials and per-router host key alias as the other SSH helpers.
 */
internal suspend fun writeRouterFileBytes(cfg: RouterConfig, clean: String, bytes: ByteArray, host: String, port: Int) {
    sshPutBytes(host, port, cfg.username, cfg.password, clean, bytes, hostKeyAlias = "obtelin-" + cfg.id)
}
