/*
 * Final result of remote-access setup: connected, or still awaiting a tunnel.
 */
package com.obtelin.ticket.data.repository

enum class RemoteAccessOutcome {
    Connected,
    AwaitingTunnel,
}
