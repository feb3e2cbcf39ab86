/*
 * Models one router record decoded from cloud JSON, where every field has a default so absent keys
 * decode to empty, zero or false. The extra JsonNames keys let differently named snake_case fields
 * fill the same property when decoding. The two methods derive answers from the decoded fields:
 * whether any remote port is set, and which VPN gateway host is usable.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.domain.model.isUsableVpnGateway
import com.obtelin.ticket.domain.model.sanitizeGatewayHost
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class CloudRouter(
    val externalKey: String? = null,
    val archived: Boolean = false,
    val id: String = "",
    val name: String = "",
    @JsonNames("local_host", "lan_host")
    val localHost: String = "",
    @JsonNames("gateway_host", "vpn_host", "vps_host")
    val gatewayHost: String = "",
    @JsonNames("tunnel_ip", "wg_ip", "wireguard_ip")
    val tunnelIp: String = "",
    @JsonNames("has_tunnel")
    val hasTunnel: Boolean = false,
    val online: Boolean = false,
    @JsonNames("remote_api_port", "public_api_port", "dnat_api_port", "vpn_api_port")
    val remoteApiPort: Int = 0,
    @JsonNames("remote_winbox_port", "public_winbox_port", "dnat_winbox_port", "vpn_winbox_port")
    val remoteWinboxPort: Int = 0,
    @JsonNames("remote_ssh_port", "public_ssh_port", "dnat_ssh_port", "vpn_ssh_port")
    val remoteSshPort: Int = 0,
    @JsonNames("remote_web_port", "public_web_port", "dnat_web_port", "vpn_web_port")
    val remoteWebPort: Int = 0,
) {
    /**
     * A port counts only when positive, so zero or negative values mean the port is absent.
     */
    fun hasRemotePorts(): Boolean =
        remoteApiPort > 0 || remoteWinboxPort > 0 || remoteSshPort > 0 || remoteWebPort > 0

    /** Hôte de passerelle VPN nettoyé, ou chaîne vide s'il n'est pas utilisable. */
    fun vpnGateway(fallback: String = ""): String {
        // The fallback is used when gatewayHost is blank, including whitespace-only, and it is
        // sanitized the same way.
        val raw = sanitizeGatewayHost(gatewayHost.ifBlank { fallback })
        // A host that fails the check becomes null through takeIf and then an empty string. Only
        // tunnelIp is trimmed first.
        return raw.takeIf { isUsableVpnGateway(it, tunnelIp.trim(), localHost) }.orEmpty()
    }
}
