/*
 * Describes one saved MikroTik router profile and works out which host and port each protocol
 * (API, Winbox, SSH, WebFig) should use, based on its LAN host, an optional VPN gateway and port
 * fields. Almost every route decision starts from vpnHost: a usable gateway turns on remote
 * access. When a target equals that gateway, portForHost swaps the local ports for the ports
 * mapped on the VPS. candidateHosts and protocolEndpoints order hosts by useRemote, and
 * sanitizedForVpn normalises the stored gateway and port values. The identity methods compare a
 * live RouterIdentity with the stored serial, system id and identity name to decide whether a
 * reached host belongs to this profile.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RouterConfig(
    val id: String,
    val name: String,
    val host: String,
    val port: Int = 8728,
    val username: String,
    val password: String,
    val useTls: Boolean = false,
    val isActive: Boolean = false,
    /** Si está definido, se prefiere este host/IP (p. ej. MikroTik Cloud al salir de casa). */
    val remoteHost: String = "",
    /** Usar remoteHost en lugar de host local. */
    val useRemote: Boolean = false,
    /** Puerto SSH para terminal (misma regla local/remoto que la API). */
    val sshPort: Int = 22,
    /** Puerto Winbox TCP. */
    val winboxPort: Int = 8291,
    /** Puerto WebFig HTTP; 0 = según useTls (443/80). */
    val webPort: Int = 0,
    /** Hostname público DDNS / MikroTik Cloud (p. ej. abc.sn.mynetname.net). */
    val cloudDnsName: String = "",
    /**
     * Puertos mapeados en el **VPS** que se usan cuando el destino es el gateway.
     * 0 = sin mapeo para ese protocolo.
     */
    val remoteApiPort: Int = 0,
    val remoteWinboxPort: Int = 0,
    val remoteSshPort: Int = 0,
    val remoteWebPort: Int = 0,
    /** Identidad conocida del router; permite reconocerlo si cambia de IP. */
    val identityName: String = "",
    val boardName: String = "",
    /** Huellas de hardware del router. */
    val serialNumber: String = "",
    val systemId: String = "",
    /** IP pública directa si el usuario la tiene; no es requerida con VPN control-plane. */
    val directPublicHost: String = "",
    /** Hubo varios routers en LAN cuando la IP era privada; se activó verificación por identidad API. */
    val ambiguousLan: Boolean = false,
    /** Alta/cambio pendiente de confirmar; se acepta cualquier identidad hasta validación. */
    val pairing: Boolean = false,
) {
    /**
     * A non-positive port falls back according to TLS: port 0 with useTls gives 8729, and without
     * TLS 8728. Any positive port, including the default 8728, is returned as is.
     */
    private fun localApiPort(): Int =
        if (port > 0) port else if (useTls) 8729 else 8728

    /**
     * Needs both the user's choice and a usable gateway, so a remoteHost that fails the gateway
     * check keeps the profile on LAN even when useRemote is set.
     */
    fun onRemote(): Boolean = useRemote && hasPublicAccess()

    /** VPS tiene puertos mapeados. */
    fun hasGatewayPorts(): Boolean =
        remoteApiPort > 0 || remoteWinboxPort > 0 || remoteSshPort > 0 || remoteWebPort > 0

    /** Hay gateway VPN utilizable (cloudDnsName es hostname DDNS, no gateway). */
    fun hasGateway(): Boolean = vpnHost() != null

    /** VPN control-plane: preferir gateway sobre IP pública directa. */
    fun preferGateway(): Boolean = vpnHost() != null

    /**
     * While onRemote holds, serviceHost returns publicHost, which is the gateway itself, so this
     * compares the gateway with itself using isGatewayHost's trimmed, case-insensitive match.
     */
    fun onGateway(): Boolean = onRemote() && isGatewayHost(serviceHost())

    /**
     * All four *PortEff methods follow one rule: on the gateway they return the VPS-mapped port,
     * which is 0 when nothing is mapped, and elsewhere the local port for that protocol.
     */
    fun apiPortEff(): Int =
        portForHost(serviceHost(), RouterProtocol.API)

    fun winboxPortEff(): Int =
        portForHost(serviceHost(), RouterProtocol.WINBOX)

    fun sshPortEff(): Int =
        portForHost(serviceHost(), RouterProtocol.SSH)

    fun webPortEff(): Int =
        portForHost(serviceHost(), RouterProtocol.WEBFIG)

    fun apiHost(): String = when {
        useRemote && hasPublicAccess() -> publicHost()
        else -> host
    }

    /** Host efectivo para Winbox/SSH/WebFig (igual que API cuando hay remoto). */
    fun serviceHost(): String =
        if (useRemote && hasPublicAccess()) publicHost() else host.ifBlank { apiHost() }

    /** Hosts a intentar respetando la ruta activa (LAN o VPN/remoto). */
    fun candidateHosts(): List<String> {
        val local = host.trim()
        val remoteHosts = remoteHosts()
        // Example: with useRemote, remoteHosts [pub, gw] and host lan give [pub, gw, lan]; without
        // useRemote they give [lan, pub, gw]. Blank entries are dropped and duplicates keep their
        // first position.
        val ordered = when {
            useRemote -> remoteHosts + local
            else -> listOf(local) + remoteHosts
        }
        return ordered.filter { it.isNotBlank() }.distinct()
    }

    fun candidateEndpoints(): List<Pair<String, Int>> {
        val api = RouterProtocol.API
        // Hosts whose API port resolves to 0, such as a gateway without remoteApiPort, are
        // skipped, and distinctBy keeps the first endpoint for each host in candidateHosts order.
        return candidateHosts()
            .mapNotNull { h -> portForHost(h, api).takeIf { it > 0 }?.let { h to it } }
            .distinctBy { it.first }
    }

    /** Ruta de conexión igual (host/puertos/credenciales); ignora nombre y huella. */
    fun sameConnectionTarget(other: RouterConfig): Boolean =
        id == other.id &&
            useRemote == other.useRemote &&
            useTls == other.useTls &&
            host.trim().equals(other.host.trim(), ignoreCase = true) &&
            remoteHost.trim().equals(other.remoteHost.trim(), ignoreCase = true) &&
            cloudDnsName.trim().equals(other.cloudDnsName.trim(), ignoreCase = true) &&
            directPublicHost.trim().equals(other.directPublicHost.trim(), ignoreCase = true) &&
            username == other.username &&
            password == other.password &&
            port == other.port &&
            remoteApiPort == other.remoteApiPort &&
            winboxPort == other.winboxPort &&
            sshPort == other.sshPort &&
            webPort == other.webPort &&
            remoteWinboxPort == other.remoteWinboxPort &&
            remoteSshPort == other.remoteSshPort &&
            remoteWebPort == other.remoteWebPort

    /**
     * WEBFIG goes through effectiveWebPort, so a local web port is never 0; the other protocols
     * return the stored value unchanged.
     */
    private fun localPort(protocol: RouterProtocol): Int = when (protocol) {
        RouterProtocol.API -> localApiPort()
        RouterProtocol.WINBOX -> winboxPort
        RouterProtocol.SSH -> sshPort
        RouterProtocol.WEBFIG -> effectiveWebPort()
    }

    /**
     * Unlike localPort, there is no fallback here: 0 means the VPS maps nothing for that protocol,
     * and callers drop or replace such endpoints.
     */
    private fun gatewayPort(protocol: RouterProtocol): Int = when (protocol) {
        RouterProtocol.API -> remoteApiPort
        RouterProtocol.WINBOX -> remoteWinboxPort
        RouterProtocol.SSH -> remoteSshPort
        RouterProtocol.WEBFIG -> remoteWebPort
    }

    /** Endpoints TCP para cualquier protocolo usando el mismo índice que candidateHosts / API. */
    fun protocolEndpoints(
        protocol: RouterProtocol,
        remoteOnly: Boolean = false,
        localOnly: Boolean = false,
    ): List<Pair<String, Int>> {
        // localOnly takes precedence over remoteOnly when both are set, and it yields at most the
        // trimmed LAN host.
        val hosts = when {
            localOnly -> listOfNotNull(host.trim().takeIf { it.isNotBlank() })
            remoteOnly -> remoteHosts()
            else -> candidateHosts()
        }
        // Endpoints with port 0 are skipped, so a gateway without a mapping for this protocol
        // contributes nothing.
        return hosts
            .mapNotNull { h -> portForHost(h, protocol).takeIf { it > 0 }?.let { h to it } }
            .distinctBy { "${it.first}:${it.second}" }
    }

    /** Gateway VPN utilizable a partir de remoteHost; null si no sirve. */
    fun vpnHost(): String? {
        // remoteHost is passed through sanitizeGatewayHost before being judged together with
        // cloudDnsName. hasGateway, preferGateway and hasPublicAccess all reduce to this result
        // being non-null.
        val gateway = sanitizeGatewayHost(remoteHost)
        if (!isUsableVpnGateway(gateway, cloudDnsName)) return null
        return gateway
    }

    /**
     * Quita hosts MikroTik Cloud DDNS mal guardados en remoteHost y puertos gateway inválidos/mirror.
     */
    fun sanitizedForVpn(vararg mikrotikAssigned: String): RouterConfig {
        var dns = cloudDnsName.trim()
        var remote = sanitizeGatewayHost(remoteHost)
        // A Cloud DDNS name stored as remoteHost moves into cloudDnsName only if that field is
        // empty; either way it stops being the gateway.
        if (isMikrotikCloudDns(remote)) {
            if (dns.isBlank()) dns = remote
            remote = ""
        }
        val assigned = mikrotikAssigned.map { it.trim() }.filter { it.isNotBlank() }
        if (!isUsableVpnGateway(remote, dns, *assigned.toTypedArray())) {
            remote = ""
        }
        // A mapped port keeps its value only if it is positive and not flagged by
        // isVpsOwnServicePort; a negative or flagged port becomes 0.
        fun cleanPort(p: Int) = if (p > 0 && !isVpsOwnServicePort(p)) p else 0
        val api = cleanPort(remoteApiPort)
        val winbox = cleanPort(remoteWinboxPort)
        val ssh = cleanPort(remoteSshPort)
        val web = cleanPort(remoteWebPort)
        // The check compares against the raw stored fields, so a cloudDnsName with surrounding
        // spaces still produces a copy. When nothing differs, the same instance is returned.
        return if (
            remote == remoteHost &&
            dns == cloudDnsName &&
            api == remoteApiPort &&
            winbox == remoteWinboxPort &&
            ssh == remoteSshPort &&
            web == remoteWebPort
        ) {
            this
        } else {
            copy(
                remoteHost = remote,
                cloudDnsName = dns,
                remoteApiPort = api,
                remoteWinboxPort = winbox,
                remoteSshPort = ssh,
                remoteWebPort = web,
            )
        }
    }

    /** Hosts públicos o gateway (nunca hostname DDNS de MikroTik Cloud como destino). */
    fun remoteHosts(): List<String> = listOfNotNull(
        directPublicHost.trim().takeIf {
            // The direct public host is kept only when it is non-blank, not flagged by
            // isPrivateOrCgnat and different from the LAN host. It is listed before the gateway,
            // so it is tried first.
            it.isNotBlank() &&
                !isPrivateOrCgnat(it) &&
                !it.equals(host.trim(), ignoreCase = true)
        },
        vpnHost(),
    )

    /**
     * Without a usable gateway no host counts as the gateway, so portForHost returns local ports
     * for every host.
     */
    fun isGatewayHost(targetHost: String): Boolean {
        val gw = vpnHost() ?: return false
        return targetHost.trim().equals(gw, ignoreCase = true)
    }

    /** Puerto efectivo para [targetHost]: gateway remoto usa puertos mapeados en VPS. */
    fun portForHost(targetHost: String, protocol: RouterProtocol): Int =
        if (isGatewayHost(targetHost)) gatewayPort(protocol) else localPort(protocol)

    /** Host público: gateway VPN o, si no hay, el host LAN. */
    fun publicHost(): String = vpnHost() ?: host

    fun displayApiEndpoint(): String {
        val vpn = vpnEndpoint(RouterProtocol.API)
        // vpn is non-null only when vpnHost is non-null, so the !! cannot throw. A remote route
        // whose API port is unmapped or flagged shows the LAN host instead.
        val targetHost = if (onRemote() && vpn != null) vpnHost()!! else host
        val targetPort = portForHost(targetHost, RouterProtocol.API)
        // The bare host form appears only when the resolved port is 0, which happens when the LAN
        // host equals the gateway and no API port is mapped.
        return if (targetPort > 0) "$targetHost:$targetPort" else targetHost
    }

    /** Endpoint TCP en VPN/gateway (puertos mapeados en VPS). */
    fun vpnEndpoint(protocol: RouterProtocol): String? {
        // Returns null in three cases: no usable gateway, no mapped port for the protocol, or a
        // port flagged by isVpsOwnServicePort; publicEndpoint then falls back to the LAN host.
        val gateway = vpnHost() ?: return null
        val gwPort = portForHost(gateway, protocol)
        if (gwPort <= 0) return null
        if (isVpsOwnServicePort(gwPort)) return null
        return "$gateway:$gwPort"
    }

    /** Endpoint VPN si existe; si no, el host LAN con su puerto. */
    fun publicEndpoint(protocol: RouterProtocol): String =
        vpnEndpoint(protocol) ?: run {
            // If the LAN host equals the gateway, portForHost still gives the gateway port here,
            // which may be 0 and so yields the bare host.
            val explicit = portForHost(host, protocol)
            if (explicit > 0) "$host:$explicit" else host
        }

    /** Probes / discovery solo contra hosts remotos (nunca la IP LAN). */
    fun remoteProbeEndpoints(): List<Pair<String, Int>> =
        listOf(RouterProtocol.API, RouterProtocol.WINBOX, RouterProtocol.SSH, RouterProtocol.WEBFIG)
            .flatMap { protocol -> protocolEndpoints(protocol, remoteOnly = true) }
            .filterNot { (h, p) ->
                isGatewayHost(h) && isVpsOwnServicePort(p)
            }
            .distinct()

    /**
     * Remote access here means a usable VPN gateway; directPublicHost alone never enables it.
     */
    fun hasPublicAccess(): Boolean = vpnHost() != null

    /**
     * Example: webPort 0 with useTls gives 443, and without TLS 80; any positive webPort wins
     * regardless of TLS.
     */
    fun effectiveWebPort(): Int = when {
        webPort > 0 -> webPort
        useTls -> 443
        else -> 80
    }

    /**
     * Defaults to serviceHost, so on the remote route WebFig opens through the gateway when its
     * web port is mapped.
     */
    fun webfigUrl(host: String = serviceHost()): String =
        serviceUrl("/webfig/", host)

    /**
     * URL HTTP(S) del servicio web; sin puerto utilizable en el destino cae al host LAN.
     */
    fun serviceUrl(path: String, host: String = serviceHost()): String {
        // If the target gives port 0, or a gateway port flagged by isVpsOwnServicePort, the URL
        // switches to the LAN host and effectiveWebPort, so the final port is always above 0.
        var targetHost = host
        var targetPort = portForHost(targetHost, RouterProtocol.WEBFIG)
        if (targetPort <= 0 || (isGatewayHost(targetHost) && isVpsOwnServicePort(targetPort))) {
            targetHost = this.host
            targetPort = localPort(RouterProtocol.WEBFIG)
        }
        val scheme = if (targetPort == 443) "https" else "http"
        val portPart = when (targetPort) {
            80, 443 -> ""
            else -> ":$targetPort"
        }
        // A missing leading slash is added, so webfig/ and /webfig/ produce the same URL.
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        return "$scheme://$targetHost$portPart$cleanPath"
    }

    /** ¿Podemos decidir si un host pertenece a este perfil sin usuario/clave? */
    fun hasStrongFingerprint(): Boolean =
        serialNumber.isNotBlank() ||
            systemId.isNotBlank() ||
            (identityName.isNotBlank() && !isGenericRouterIdentity(identityName))

    fun isLocalHost(target: String): Boolean = host.trim().equals(target.trim(), ignoreCase = true)

    /** Copia que solo apunta al host LAN. */
    fun forLocalIdentityProbe(): RouterConfig =
        copy(remoteHost = "", useRemote = false, cloudDnsName = "")

    /** Copia que solo apunta al gateway VPN (sin host LAN). */
    fun forRemoteIdentityProbe(): RouterConfig {
        // Without a gateway the copy only clears host, so vpnHost stays null and only a direct
        // public host can remain. With a gateway, the sanitised gateway is stored and the remote
        // route is forced on.
        val gw = vpnHost() ?: return copy(host = "", cloudDnsName = "")
        return copy(host = "", remoteHost = gw, useRemote = true, cloudDnsName = "")
    }

    fun displayIdentity(): String = identityName.ifBlank { name }

    /** Nombre a mostrar; evita el sufijo de cuenta cloud cuando hay una identidad útil. */
    fun displayLabel(): String {
        // A blank name falls back to the identity, then the host, then the literal MikroTik. A
        // name with a cloud account suffix is replaced by a non-generic identity, or else by the
        // stripped name, or else by the raw name if stripping leaves nothing.
        val raw = name.trim()
        if (raw.isBlank()) return identityName.ifBlank { host.ifBlank { "MikroTik" } }
        if (!hasCloudAccountSuffix(raw)) return raw
        identityName.takeIf { it.isNotBlank() && !isGenericRouterIdentity(it) }?.let { return it }
        return stripCloudAccountSuffix(raw).ifBlank { raw }
    }

    /**
     * Con huella fuerte: acepta si coincide; rechaza si choca; si no, solo en el host LAN.
     * Sin huella en LAN ambigua: exige identidad no genérica que coincida con el perfil.
     */
    fun acceptsEndpointIdentity(host: String, live: RouterIdentity): Boolean {
        // Pairing accepts any identity so that a new or changed profile can be confirmed before it
        // is validated.
        if (pairing) return true
        // A match accepts and a conflict rejects. When neither can be decided, for example when a
        // serial is stored but the live reply has none, only the LAN host is accepted.
        if (hasStrongFingerprint()) {
            if (identityMatches(live)) return true
            if (identityConflicts(live)) return false
            return isLocalHost(host)
        }
        // Without a fingerprint, only an ambiguous LAN host needs checking; remote hosts and
        // unambiguous LANs are accepted.
        if (isLocalHost(host) && ambiguousLan) {
            // Una identidad genérica no basta para distinguir routers en la LAN.
            if (isGenericRouterIdentity(live.identity)) return false
            return live.identity.equals(name, ignoreCase = true) ||
                (identityName.isNotBlank() && live.identity.equals(identityName, ignoreCase = true))
        }
        return true
    }

    /** La identidad en vivo corresponde a la huella guardada del perfil. */
    fun identityMatches(live: RouterIdentity): Boolean {
        // Fields are tried in the order serial, system id, identity name, and the first one
        // present on both sides decides alone; for example, equal serials return true even if the
        // system ids differ.
        if (serialNumber.isNotBlank() && live.serialNumber.isNotBlank()) {
            return serialNumber.equals(live.serialNumber, ignoreCase = true)
        }
        if (systemId.isNotBlank() && live.systemId.isNotBlank()) {
            return systemId.equals(live.systemId, ignoreCase = true)
        }
        // A match on identity name also needs equal board names, but a blank board name on either
        // side does not block it.
        if (identityName.isNotBlank() && !isGenericRouterIdentity(identityName)) {
            return live.identity.isNotBlank() &&
                identityName.equals(live.identity, ignoreCase = true) &&
                (boardName.isBlank() || live.boardName.isNullOrBlank() ||
                    boardName.equals(live.boardName, true))
        }
        return false
    }

    /**
     * Unlike identityMatches, every comparable field is checked and any single mismatch counts as
     * a conflict; generic identity names never conflict.
     */
    fun identityConflicts(live: RouterIdentity): Boolean {
        if (serialNumber.isNotBlank() && live.serialNumber.isNotBlank() &&
            !serialNumber.equals(live.serialNumber, ignoreCase = true)
        ) {
            return true
        }
        if (systemId.isNotBlank() && live.systemId.isNotBlank() &&
            !systemId.equals(live.systemId, ignoreCase = true)
        ) {
            return true
        }
        if (identityName.isNotBlank() && !isGenericRouterIdentity(identityName) &&
            live.identity.isNotBlank() && !isGenericRouterIdentity(live.identity) &&
            !identityName.equals(live.identity, ignoreCase = true)
        ) {
            return true
        }
        return false
    }

    /**
     * Sin huella fuerte: acepta por nombre solo si la identidad no es genérica
     * y ningún otro perfil de la flota usa ese nombre.
     */
    fun acceptsLiveIdentity(live: RouterIdentity, fleet: List<RouterConfig> = emptyList()): Boolean {
        // A fingerprint match is enough, and a profile whose strong fingerprint does not match is
        // refused without looking at names.
        if (identityMatches(live)) return true
        if (hasStrongFingerprint()) return false
        val liveName = live.identity.trim()
        if (isGenericRouterIdentity(liveName)) return false
        val named = liveName.equals(name, ignoreCase = true) ||
            liveName.equals(identityName, ignoreCase = true)
        if (!named) return false
        // The name must not be used by any other profile in the fleet, and with the default empty
        // fleet this check always passes; for example, two profiles named core mean neither
        // accepts a live identity of core by name.
        return fleet.none { other ->
            other.id != id &&
                (other.name.equals(liveName, ignoreCase = true) ||
                    other.identityName.equals(liveName, ignoreCase = true))
        }
    }
}
