/*
 * Holds one resolved management target and renders it as a host:port authority, a WebFig URL or an
 * ssh command line.
 */
package com.obtelin.ticket.domain.model

/**
 * A complete protocol target. The authority is emitted as `host:port`,
 * with IPv6 literals bracketed.
 */
data class ManagementEndpoint(
    val host: String,
    val port: Int,
    val remote: Boolean,
    /** null means unchecked. */
    val reachable: Boolean?,
) {
    val authority: String
        get() = "${if (host.contains(':')) "[${host.removeSurrounding("[", "]")}]" else host}:$port"

    fun webfigUrl(tls: Boolean): String {
        val https = tls || port == 443
        val urlHost = if (host.contains(':')) "[${host.removeSurrounding("[", "]")}]" else host
        val defaultPort = if (https) 443 else 80
        val explicitPort = if (port == defaultPort) "" else ":$port"
        return "${if (https) "https" else "http"}://$urlHost$explicitPort/webfig/"
    }

    /**
     * Brackets are stripped so ssh gets a bare host, and both user and host are quoted with
     * shellQuote.
     */
    fun sshCommand(username: String): String =
        "ssh -p $port -l ${shellQuote(username)} ${shellQuote(host.removeSurrounding("[", "]"))}"
}
