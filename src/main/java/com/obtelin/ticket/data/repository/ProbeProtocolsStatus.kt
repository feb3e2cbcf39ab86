/*
 * Builds the protocol's endpoint list from the router config and passes it to the repository's
 * probeProtocolEndpoints to get a ProtocolStatus.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol

internal suspend fun RouterRepository.probeProtocolsStatus(proto: RouterProtocol, cfg: RouterConfig): ProtocolStatus {
    return probeProtocolEndpoints(proto, cfg.protocolEndpoints(proto))
}
