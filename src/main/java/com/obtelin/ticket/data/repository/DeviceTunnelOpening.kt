/*
 * Opens local SSH forwards through the router to each listed port on the device address. It
 * records which local port each remote port received. Ports are tried in list order under one
 * session name.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshForwardLocal

internal class DeviceTunnelOpening(
    private val ports: List<Int>,
    private val repository: RouterRepository,
    private val cfg: RouterConfig,
    private val ip: String,
    private val localPorts: LinkedHashMap<Int, Int>
) {
    suspend operator fun invoke(host: String, port: Int) {
        for (p in ports) {
            // A port that cannot be forwarded is skipped.
            repository.runCatching {
                sshForwardLocal(
                    key = "jpc-${cfg.id}",
                    host = host,
                    port = port,
                    user = cfg.username,
                    password = cfg.password,
                    targetHost = ip,
                    targetPort = p,
                    hostKeyAlias = "obtelin-${cfg.id}"
                )
            }.onSuccess {
                // Insertion order follows the ports list. If a port is listed twice, it keeps its
                // first position but holds the latest local port.
                localPorts[p] = it
            }
        }
    }
}
