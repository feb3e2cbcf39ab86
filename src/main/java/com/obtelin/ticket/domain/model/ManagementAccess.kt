/*
 * Builds router management targets from a config. managementEndpoint filters the config's
 * host/port candidates for one protocol and access path, then picks one using reachability
 * observations. managementConnectionSheet turns the chosen endpoint for Winbox, WebFig and SSH
 * into a text recap. Both match observations by protocol, host and port through
 * managementEndpointStatus.
 */
package com.obtelin.ticket.domain.model

/** Quote for one POSIX-shell word without allowing substitution/glob/escape processing. */
internal fun shellQuote(value: String): String =
    "'" + value.replace("'", "'\"'\"'") + "'"

/**
 * Resolve the protocol port and active path before constructing a clickable
 * address or copied SSH command.
 */
fun RouterConfig.managementEndpoint(
    protocol: RouterProtocol,
    path: AccessPath = AccessPath.AUTO,
    observations: List<ProtocolStatus> = emptyList(),
): ManagementEndpoint? {
    // A candidate is kept only if its port is in 1..65535 and its host is not blank and does not
    // start with '-', so it cannot be read as an ssh option; a gateway host is kept only when the
    // protocol has a VPN endpoint.
    val candidates = protocolEndpoints(
        protocol, path == AccessPath.VPN, path == AccessPath.LAN,
    ).filter { (host, port) ->
        port in 1..65_535 && host.isNotBlank() && !host.startsWith('-') &&
            // Prevent host-transport URL/argument spoofing before any link,
            // intent or shell command is constructed.
            host.none { it.isWhitespace() || it in "/\\@?#'\"" } &&
            (!isGatewayHost(host) || vpnEndpoint(protocol) != null)
    }
    // Prefer an endpoint observed reachable for THIS protocol, host and port;
    // otherwise fall back to the first candidate.
    val selected = candidates.firstOrNull { (host, port) ->
        managementEndpointStatus(observations, protocol, host to port)?.reachable == true
    } ?: candidates.firstOrNull() ?: return null
    // The status is looked up again for the chosen pair, so a fallback candidate with no
    // observation reports reachable as null (unchecked), not false.
    return managementEndpointStatus(observations, protocol, selected).let { status ->
        ManagementEndpoint(
            host = selected.first,
            port = selected.second,
            remote = isGatewayHost(selected.first),
            reachable = status?.reachable,
        )
    }
}

/**
 * Safe connection recap for a specific site. It deliberately never exposes a
 * password, token, API key or entire router configuration.
 */
fun RouterConfig.managementConnectionSheet(
    path: AccessPath,
    observations: List<ProtocolStatus> = emptyList(),
): String = buildString {
    appendLine("Site : $name")
    appendLine("Utilisateur RouterOS : $username")
    appendLine("Chemin : ${path.name}")
    // A null endpoint prints Non configuré instead of dropping the line, so the sheet always has
    // one line per protocol.
    listOf(RouterProtocol.WINBOX, RouterProtocol.WEBFIG, RouterProtocol.SSH).forEach { protocol ->
        val endpoint = managementEndpoint(protocol, path, observations)
        val value = when {
            endpoint == null -> "Non configuré"
            protocol == RouterProtocol.WEBFIG -> endpoint.webfigUrl(useTls)
            protocol == RouterProtocol.SSH -> endpoint.sshCommand(username)
            else -> endpoint.authority
        }
        appendLine("${protocol.name} : $value")
    }
    appendLine("Mot de passe exclu. Utiliser les identifiants RouterOS, pas le compte ObteLin.")
}

/**
 * The first observation matching protocol, host and port wins; later duplicates are ignored.
 */
private fun managementEndpointStatus(
    observations: List<ProtocolStatus>, protocol: RouterProtocol, pair: Pair<String, Int>,
): ProtocolStatus? = observations.firstOrNull {
    it.protocol == protocol && it.host == pair.first && it.port == pair.second
}
