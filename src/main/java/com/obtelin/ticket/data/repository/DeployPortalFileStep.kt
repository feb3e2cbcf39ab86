/*
 * Uploads the given content to the given remote path over SSH, using the router's stored
 * credentials and an id-based tag.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshPutFile

internal class DeployPortalFileStep(
    private val cfg: RouterConfig,
    private val remote: String,
    private val content: String
) {
    suspend operator fun invoke(host: String, port: Int) {
        sshPutFile(host, port, cfg.username, cfg.password, remote, content, hostKeyAlias = "obtelin-${cfg.id}")
    }
}
