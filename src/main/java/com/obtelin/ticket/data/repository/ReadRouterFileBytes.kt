/*
 * Downloads a router file's raw bytes over SSH using the router's stored username and password.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshGetFile

/**
 * Host and port are passed in separately from cfg.
 */
internal suspend fun readRouterFileBytes(cfg: RouterConfig, file: RouterFile, host: String, port: Int): ByteArray =
    sshGetFile(host, port, cfg.username, cfg.password, file.name, hostKeyAlias = "obtelin-" + cfg.id)
