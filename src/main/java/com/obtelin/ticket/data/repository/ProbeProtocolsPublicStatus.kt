/*
 * Works like the plain protocol probe, but asks the config for the endpoint list with the extra
 * argument true before calling probeProtocolEndpoints.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol

internal suspend fun RouterRepository.probeProtocolsPublicStatus(proto: RouterProtocol, cfg: RouterConfig): ProtocolStatus {
    return probeProtocolEndpoints(proto, cfg.protocolEndpoints(proto, true))
}
