/*
 * Runs one command on a router over SSH and returns its output as text.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshExec

/**
 * The host key alias is built from cfg.id, so it differs per router.
 */
internal suspend fun sshRunCommand(
    cfg: RouterConfig,
    command: String,
    host: String,
    port: Int,
): String = sshExec(host, port, cfg.username, cfg.password, command, hostKeyAlias = "obtelin-" + cfg.id)
