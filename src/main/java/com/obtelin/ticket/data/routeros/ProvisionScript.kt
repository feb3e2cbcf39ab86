/*
 * Rewrites and parses RouterOS WireGuard provisioning scripts. sanitizeProvisionScript strips URL
 * schemes and swaps endpoint hosts for IPs taken from a caller-supplied map.
 * parseWireGuardProvision then builds a WireGuardProvision from the script, or returns null when
 * any piece is missing. Both use splitHostAndPort, and friendlyProvisionError turns router
 * failures into French user messages.
 */
package com.obtelin.ticket.data.routeros

import java.util.Locale

private val IPV4_HOST = Regex("""^\d{1,3}(?:\.\d{1,3}){3}$""")

fun isBareIpv4(host: String): Boolean = IPV4_HOST.matches(host.trim())

private val SCHEME_ON_ADDR = Regex("""(?i)(endpoint-address=|connect-to=|connect-address=|address=)"?https?://""")
private val ENDPOINT_ADDRESS = Regex("""(?i)endpoint-address=(?:"([^"]+)"|(\S+))""")
private val CONNECT_TO = Regex("""(?i)connect-to=(?:"([^"]+)"|(\S+))""")

// Strips URL schemes from address parameters and replaces endpoint hosts with known IPs.
fun sanitizeProvisionScript(
    script: String,
    hostToIp: Map<String, String> = emptyMap(),
): String {
    var sanitized = script.replace(SCHEME_ON_ADDR) { match -> match.groupValues[1] }
    sanitized = sanitized.replace(ENDPOINT_ADDRESS) { match ->
        val rawValue = match.groupValues[1].ifBlank { match.groupValues[2] }
        val raw = rawValue.trim().trim('"')
        val (host, _) = splitHostAndPort(raw)
        val mapped = hostToIp[host] ?: hostToIp[host.lowercase(Locale.ROOT)] ?: host
        "endpoint-address=$mapped"
    }
    sanitized = sanitized.replace(CONNECT_TO) { match ->
        val rawValue = match.groupValues[1].ifBlank { match.groupValues[2] }
        val cleaned = rawValue.trim().trim('"').replace(Regex("""(?i)^https?://"""), "")
        val (host, port) = splitHostAndPort(cleaned)
        val mapped = hostToIp[host] ?: hostToIp[host.lowercase(Locale.ROOT)] ?: host
        if (port != null) "connect-to=$mapped:$port" else "connect-to=$mapped"
    }
    return sanitized
}

/**
 * Matches a whole peer-add line in either slash or space syntax; multiline mode anchors ^ and $ to
 * each line.
 */
private val PEER_ADD_LINE = Regex("""(?im)^[^\n]*wireguard(?:/peers|\s+peers)(?:/|\s+)add[^\n]*$""")

fun parseWireGuardProvision(script: String): WireGuardProvision? {
    val privateKey = Regex("""private-key="([^"]+)"""").find(script)?.groupValues?.get(1)?.trim() ?: return null
    // Only the first peer-add line is read, and the server key, endpoint and allowed address all
    // come from it.
    val peerLine = PEER_ADD_LINE.find(script)?.value ?: return null
    val serverPubKey = Regex("""public-key="([^"]+)"""").find(peerLine)?.groupValues?.get(1)?.trim() ?: return null
    val endpointRaw = Regex("""endpoint-address=(?:"([^"]+)"|(\S+))""").find(peerLine)
        ?.let { it.groupValues[1].ifBlank { it.groupValues[2] }.trim().trim('"') }
        ?: return null
    val (host, portInHost) = splitHostAndPort(endpointRaw)
    // An explicit endpoint-port wins over a port inside the host; if there is neither, parsing
    // fails.
    val endpointPort = Regex("""endpoint-port=(\d+)""").find(peerLine)?.groupValues?.get(1)?.toIntOrNull()
        ?: portInHost
        ?: return null
    val tunnelCidr = Regex("""(?i)/ip(?:/address|\s+address)(?:/|\s+)add[^\n]*\baddress=(\S+)""").find(script)
        ?.groupValues?.get(1)?.trim()?.trim('"') ?: return null
    val hubCidr = Regex("""allowed-address=(\S+)""").find(peerLine)
        ?.groupValues?.get(1)?.trim()?.trim('"') ?: return null

    if (host.isBlank() || privateKey.isBlank() || serverPubKey.isBlank()) return null

    return WireGuardProvision(
        privateKey = privateKey,
        serverPubKey = serverPubKey,
        endpointHost = host,
        endpointPort = endpointPort,
        tunnelCidr = if (tunnelCidr.contains('/')) tunnelCidr else "$tunnelCidr/32",
        hubCidr = if (hubCidr.contains('/')) hubCidr else "$hubCidr/32",
    )
}

fun splitHostAndPort(raw: String): Pair<String, Int?> {
    var value = raw.trim().replace(Regex("""(?i)^https?://"""), "").substringBefore('/').substringBefore('?').trim()
    value = value.trimEnd('.')
    // "[fd00::1]:51820" gives ("fd00::1", 51820); a missing or non-numeric port gives null.
    if (value.startsWith("[")) {
        val end = value.indexOf(']')
        if (end > 0) {
            val host = value.substring(1, end)
            val port = value.substring(end + 1).removePrefix(":").toIntOrNull()
            return host to port
        }
    }
    val colons = value.count { it == ':' }
    // A port is only read when there is exactly one colon, so an unbracketed fd00::1 comes back
    // whole with no port.
    if (colons == 1) {
        val host = value.substringBefore(':')
        val port = value.substringAfter(':')
        if (port.all { it.isDigit() } && port.isNotEmpty()) {
            return host to port.toIntOrNull()
        }
    }
    return value to null
}

fun friendlyProvisionError(error: Throwable): String {
    val raw = (error.message ?: "").lowercase(Locale.ROOT)
    // The cases are checked in order against the lowercased message. Unmatched errors fall back to
    // the original message, or to generic text if it is blank.
    return when {
        "bad address" in raw || "dns name" in raw ->
            "Le routeur n'a pas pu resoudre l'adresse du tunnel VPN (DNS manquant ou hote invalide). " +
                "Verifiez qu'il a Internet, puis relancez l'activation."
        "no such command" in raw || "unknown command" in raw || ("no such item" in raw && "wireguard" in raw) ->
            "Ce routeur ne prend pas en charge WireGuard (RouterOS 7+ requis)."
        "not enough permissions" in raw ->
            "Permissions insuffisantes sur le compte du routeur pour installer le tunnel."
        else ->
            error.message?.takeIf { it.isNotBlank() } ?: "Echec de l'installation du tunnel VPN."
    }
}
