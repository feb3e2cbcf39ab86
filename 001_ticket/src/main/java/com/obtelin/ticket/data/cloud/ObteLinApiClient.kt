/*
 * Lenient JSON readers that build a CloudRouter from a loosely shaped router object. Each field
 * tries several alternative key spellings in order and takes the first usable value. Blank text
 * and the literal string "null" count as absent, and typed readers also parse text.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.routeros.isBareIpv4
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

internal fun JsonElement.asObj(): JsonObject? = this as? JsonObject

internal fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

internal fun JsonObject.arr(key: String): JsonArray? = get(key) as? JsonArray

/**
 * Non-primitive values are skipped; the result is empty when no key matches.
 */
internal fun JsonObject.str(vararg keys: String): String {
    for (key in keys) {
        val v = (get(key) as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (v.isNotBlank() && v != "null") return v
    }
    return ""
}

// Prefers a bare IPv4 address among the known gateway host keys, else the first non-blank one.
internal fun JsonObject.preferredGatewayHost(): String {
    val candidates = listOf("vps_host", "gateway_host", "gatewayHost", "vpn_host", "public_host")
        .mapNotNull { key -> (get(key) as? JsonPrimitive)?.contentOrNull?.trim() }
        .filter { it.isNotBlank() && it != "null" }
    return candidates.firstOrNull { it.isBareIpv4() } ?: candidates.firstOrNull().orEmpty()
}

/**
 * A missing key, a non-primitive value or any unrecognized text gives default; the text forms are
 * matched case-insensitively.
 */
internal fun JsonObject.bool(key: String, default: Boolean = false): Boolean {
    val el = get(key) as? JsonPrimitive ?: return default
    el.booleanOrNull?.let { return it }
    return when (el.contentOrNull?.trim()?.lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> default
    }
}

/**
 * A 0 or negative value falls through to the next key, and numeric strings such as "2200" are
 * parsed too.
 */
private fun JsonObject.intVal(vararg keys: String): Int {
    for (key in keys) {
        val prim = get(key) as? JsonPrimitive ?: continue
        val n = prim.intOrNull ?: prim.contentOrNull?.trim()?.toIntOrNull()
        if (n != null && n > 0) return n
    }
    return 0
}

internal fun JsonObject.toCloudRouter(fallbackGw: String?): CloudRouter {
    // Only the first of these nested objects that is present is searched, even if it holds no
    // port.
    val nested = obj("remote") ?: obj("dnat") ?: obj("ports") ?: obj("remote_ports")
    fun portFor(obj: JsonObject, service: String): Int {
        val direct = obj.intVal(
            "remote_${service}_port", "remote${service.replaceFirstChar { c -> c.uppercase() }}Port",
            "public_${service}_port", "dnat_${service}_port", "vpn_${service}_port"
        )
        if (direct > 0) return direct
        // The bare service name is tried only here, so remote { "ssh": 2222 } gives remoteSshPort
        // 2222; 0 means no port.
        return nested?.intVal(
            "remote_${service}_port", "remote${service.replaceFirstChar { c -> c.uppercase() }}Port",
            "public_${service}_port", "dnat_${service}_port", "vpn_${service}_port", service
        ) ?: 0
    }
    return CloudRouter(
        id = str("id", "router_id"),
        name = str("name", "router_name", "identity"),
        host = str("local_host", "localHost", "lan_host", "address", "lan"),
        gwHost = preferredGatewayHost().ifBlank { fallbackGw },
        tunnelIp = str("tunnel_ip", "tunnelIp", "wg_ip", "wireguard_ip"),
        hasTunnel = bool("has_tunnel") || bool("hasTunnel") || str("tunnel_ip", "tunnelIp", "wg_ip").isNotBlank(),
        online = bool("online"),
        remoteApiPort = portFor(this, "api"),
        remoteWinboxPort = portFor(this, "winbox"),
        remoteSshPort = portFor(this, "ssh"),
        remoteWebPort = portFor(this, "web"),
    )
}
