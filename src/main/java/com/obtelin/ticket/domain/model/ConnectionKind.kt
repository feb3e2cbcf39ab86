/*
 * Labels how a router is reached: locally, remotely, unreachable, or undetermined.
 */
package com.obtelin.ticket.domain.model

enum class ConnectionKind { LAN, VPN, OFFLINE, CHECKING }
