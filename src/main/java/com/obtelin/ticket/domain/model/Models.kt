/*
 * Pure helpers that turn router names into short lowercase slugs, match local names against cloud
 * names that may carry an account suffix, and classify hosts as factory LAN, cloud DNS or
 * private/CGNAT addresses. Gateway checks first reduce input to a bare host, then reject anything
 * the router itself could have assigned or that equals a supplied known address.
 * markAmbiguousLanHosts flags hosts that repeat within the list or are the factory LAN.
 */
package com.obtelin.ticket.domain.model

import java.util.Locale

/** Identidade RouterOS genérica (de fábrica ou vazia) não serve para distinguir aparelhos. */
fun isGenericRouterIdentity(name: String): Boolean {
    val n = name.trim().lowercase(Locale.ROOT)
    return n.isEmpty() || n == "mikrotik" || n == "routeros" || n == "router" || n == "mikrotik router"
}

/** Sufixo de conta na nuvem (ex.: _abc ou _u12). */
fun hasCloudAccountSuffix(name: String): Boolean =
    Regex("_[a-z]{2,4}$|_u\\d+$", RegexOption.IGNORE_CASE).containsMatchIn(name.trim())

/**
 * If removing the suffix leaves nothing, the trimmed original is kept, so "_abc" comes back
 * unchanged.
 */
fun stripCloudAccountSuffix(name: String): String =
    Regex("_[a-z]{2,4}$|_u\\d+$", RegexOption.IGNORE_CASE).replace(name.trim(), "")
        .ifBlank { name.trim() }

fun cloudSlugForRouter(name: String, identity: String = "", fallback: String = "router"): String {
    val source = stripCloudAccountSuffix(name).ifBlank { identity }.ifBlank { fallback }
    // Example: "Loja Centro_ab" strips to "Loja Centro", lowercases, and each run of other
    // characters becomes one '-', giving "loja-centro", cut to 24 characters.
    val slug = Regex("[^a-z0-9]+").replace(source.lowercase(Locale.ROOT), "-").trim('-').take(24)
    return slug.ifBlank {
        Regex("[^a-z0-9]+").replace(fallback.lowercase(Locale.ROOT), "-").take(24).ifBlank { "router" }
    }
}

fun cloudSlugFor(router: RouterConfig): String {
    val slug = cloudSlugForRouter(router.name, router.identityName, "router")
    // A one-character slug such as "a" is too short and falls through to the id.
    if (slug.length >= 2) return slug
    // Slug curto demais: deriva dos últimos caracteres do id.
    val fromId = Regex("[^a-z0-9]").replace(router.id.lowercase(Locale.ROOT), "").takeLast(6)
    return ("rt" + fromId).take(24).ifBlank { "router" }
}

fun cloudAndLocalNamesMatch(localName: String, cloudName: String): Boolean {
    if (localName.equals(cloudName, ignoreCase = true)) return true
    val localSlug = cloudSlugForRouter(localName)
    val cloud = cloudName.trim()
    if (cloud.equals(localSlug, ignoreCase = true)) return true
    val stripped = stripCloudAccountSuffix(cloud)
    if (stripped.equals(localSlug, ignoreCase = true) || stripped.equals(localName, ignoreCase = true)) return true
    // Last resort: the cloud name begins with the local slug and ends in an account suffix, e.g.
    // local "Loja 1" and cloud "loja-1_u7".
    return cloud.startsWith(localSlug, ignoreCase = true) && hasCloudAccountSuffix(cloud)
}

/** Endereço LAN de fábrica do MikroTik, comum a muitos aparelhos. */
fun isGenericMikrotikLan(host: String): Boolean {
    val h = host.trim().lowercase(Locale.ROOT).substringBefore('/')
    return h == "192.168.88.1" || h == "192.168.88.0"
}

fun isMikrotikCloudDns(host: String): Boolean {
    val h = host.trim().lowercase(Locale.ROOT)
    // Any host containing ".mynetname.net" anywhere counts.
    return h.endsWith(".mynetname.net") || h.contains(".mynetname.net")
}

/** Endereço atribuído pelo próprio MikroTik (vazio, DNS da nuvem ou IP privado/CGNAT). */
fun isMikrotikAssignedAddress(host: String): Boolean {
    val h = host.trim()
    if (h.isBlank()) return true
    if (isMikrotikCloudDns(h)) return true
    return isPrivateOrCgnat(h)
}

fun isVpsOwnServicePort(port: Int): Boolean = port == 22 || port == 80 || port == 443

/** Reduz uma URL ou host:porta ao host puro (sem esquema, caminho, query ou porta). */
fun sanitizeGatewayHost(host: String): String {
    var h = host.trim()
    val scheme = h.indexOf("://")
    if (scheme >= 0) {
        h = h.substring(scheme + 3)
    }
    h = h.substringBefore('/').substringBefore('?').trim().trimEnd('.', '/')
    if (h.startsWith("[")) {
        val end = h.indexOf(']')
        if (end > 0) {
            // "[fe80::1]:443" yields "fe80::1".
            h = h.substring(1, end)
        }
    } else if (h.count { it == ':' } == 1) {
        // Um único ':' indica host:porta; vários indicam IPv6 sem colchetes.
        h = h.substringBefore(':')
    }
    return h
}

fun isUsableVpnGateway(host: String, vararg mikrotikAssigned: String): Boolean {
    val h = sanitizeGatewayHost(host)
    if (h.isBlank() || isMikrotikAssignedAddress(h)) return false
    // Known addresses are only trimmed, not sanitized, so they must already be bare hosts to
    // match.
    return mikrotikAssigned.none { known ->
        known.isNotBlank() && known.trim().equals(h, ignoreCase = true)
    }
}

/** Marca como ambíguos os roteadores que compartilham host com outros ou usam a LAN de fábrica. */
fun markAmbiguousLanHosts(routers: List<RouterConfig>): List<RouterConfig> {
    val counts = routers.groupingBy { it.host.trim().lowercase(Locale.ROOT) }.eachCount()
    return routers.map { r ->
        val shared = (counts[r.host.trim().lowercase(Locale.ROOT)] ?: 0) > 1
        r.copy(ambiguousLan = shared || isGenericMikrotikLan(r.host))
    }
}

/** IPv4 privado (10/8, 127/8, 172.16/12, 192.168/16) ou CGNAT (100.64/10). */
fun isPrivateOrCgnat(ip: String): Boolean {
    val parts = ip.trim().substringBefore('/').split('.')
    if (parts.size != 4) return false
    val a = parts[0].toIntOrNull() ?: return false
    val b = parts[1].toIntOrNull() ?: return false
    return when {
        a == 10 || a == 127 -> true
        a == 192 && b == 168 -> true
        a == 172 && b in 16..31 -> true
        else -> a == 100 && b in 64..127
    }
}
