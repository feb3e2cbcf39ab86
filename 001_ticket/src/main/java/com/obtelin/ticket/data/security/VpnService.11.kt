/*
 * Defines immutable data shapes for a WireGuard and L2TP VPN setup, covering peers, the server
 * interface and one combined status value.
 */
package com.obtelin.ticket.data.security

class VpnService {

    /**
     * A peer whose handshake text yields no parsed age counts as offline, because the null falls
     * back to Long.MAX_VALUE, which never passes the 180-second check.
     */
    data class WgPeer(
        val id: String,
        val name: String,
        val address: String,
        val publicKey: String,
        val lastHandshake: String,
        val rx: Long,
        val tx: Long,
        val disabled: Boolean,
        val endpoint: String,
    ) {
        /** true when the last handshake parses to an age under 180 seconds */
        val online: Boolean
            get() = (handshakeSeconds(lastHandshake) ?: Long.MAX_VALUE) < 180
    }

    /** WireGuard server interface. */
    data class WgServer(
        val iface: String,
        val port: Int,
        val address: String,
        val publicKey: String,
        val endpoint: String,
        val disabled: Boolean,
    )

    /**
     * Groups server, peer and L2TP data into one value; wg and l2tp are nullable, so callers must
     * handle their absence.
     */
    data class Status(
        val version: String,
        val wgSupported: Boolean,
        val wg: WgServer?,
        val peers: List<WgPeer>,
        val l2tp: L2tpServer?,
        val l2tpUsers: List<L2tpUser>,
        val endpoint: String,
        val lanNets: List<String>,
    )

}
