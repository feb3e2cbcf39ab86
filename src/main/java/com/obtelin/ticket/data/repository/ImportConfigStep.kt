/*
 * Restores a router configuration over SSH by uploading the script and then running the router's
 * import on it. The command output is returned to the caller.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshExec
import com.obtelin.ticket.platform.sshPutFile

internal class ImportConfigStep(
    private val cfg: RouterConfig,
    private val rsc: String
) {
    suspend operator fun invoke(host: String, port: Int): String {
        val remoteFile = "obtelin-restore.rsc"
        // The upload must come first, because the import command below reads the file by this
        // name.
        sshPutFile(host, port, cfg.username, cfg.password, remoteFile, rsc, hostKeyAlias = "obtelin-${cfg.id}")
        return sshExec(
            host = host,
            port = port,
            user = cfg.username,
            password = cfg.password,
            command = "/import file-name=$remoteFile",
            hostKeyAlias = "obtelin-${cfg.id}"
        )
    }
}
