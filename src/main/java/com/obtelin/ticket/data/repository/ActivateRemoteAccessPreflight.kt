/*
 * Runs the checks that must pass before remote access is installed: it reads the remote config,
 * checks the active user's permissions and fills the two Ref holders with device capabilities and
 * RouterOS version for later steps.
 */
package com.obtelin.ticket.data.repository

import kotlin.jvm.internal.Ref

internal suspend fun RouterRepository.ActivateRemoteAccessPreflight(session: LocalProvisioningSession, capabilities: Ref.ObjectRef<VpnDeviceCapabilities>, version: Ref.ObjectRef<String>) {
    detectRemoteConfig(session)
    val client = session.client
    ensureRemoteProvisioningPermissions(client, activeRouter?.username.orEmpty())
    capabilities.element = inspectVpnDeviceCapabilities(client)
    // Without automatic failover, a notice keyed by router id is posted and provisioning still
    // continues.
    if (!capabilities.element!!.automaticFailover) {
        _activationNotice.value = session.routerId to "Mode compatible : le MikroTik interdit le planificateur. Le tunnel principal sera installé ; l’application pourra essayer SSTP pendant l’activation. Le repli automatique sur le routeur nécessite d’autoriser scheduler dans /system/device-mode, avec confirmation physique et redémarrage."
    }
    version.element = client.systemResource().getOrThrow().version
    requireProvisioningSite(session)
    // Only 6.x and 7.x versions pass: "7.12" continues, while any other prefix throws before
    // installation.
    if (!version.element!!.startsWith("6.") && !version.element!!.startsWith("7.")) {
        throw RemoteActivationException("Version RouterOS non reconnue. Vérifiez la version du routeur avant l’installation.")
    }
}
