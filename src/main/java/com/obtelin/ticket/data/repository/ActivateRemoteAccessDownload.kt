/*
 * Prepares an enrollment plan for the router's RouterOS major version and downloads its script,
 * rechecking the provisioning site around the network calls.
 */
package com.obtelin.ticket.data.repository

import kotlin.jvm.internal.Ref

internal suspend fun RouterRepository.ActivateRemoteAccessDownload(session: LocalProvisioningSession, version: Ref.ObjectRef<String>, capabilities: Ref.ObjectRef<VpnDeviceCapabilities>): String {
    requireProvisioningSite(session)
    // A version starting "6." selects "v6"; every other version, such as "7.x", selects "v7".
    val plan = prepareRemoteEnrollment(session.routerId, if (version.element!!.startsWith("6.")) "v6" else "v7").getOrThrow()
    val download = vpsApi.downloadEnrollment(plan.enrollCommand, capabilities.element!!.automaticFailover).getOrThrow()
    requireProvisioningSite(session)
    return download
}
