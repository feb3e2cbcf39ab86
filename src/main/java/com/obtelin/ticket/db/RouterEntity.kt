/*
 * Immutable record of one router's connection settings: direct and remote hosts and ports,
 * credentials, and identity fields.
 */
package com.obtelin.ticket.db

/**
 * Flags like useTls, isActive and useRemote are Long, not Boolean, so callers decide what their
 * numeric values mean.
 */
data class RouterEntity(
    val id: String,
    val name: String,
    val host: String,
    val port: Long,
    val username: String,
    val password: String,
    val useTls: Long,
    val isActive: Long,
    val remoteHost: String,
    val useRemote: Long,
    val sshPort: Long,
    val winboxPort: Long,
    val webPort: Long,
    val cloudDnsName: String,
    val remoteApiPort: Long,
    val remoteWinboxPort: Long,
    val remoteSshPort: Long,
    val remoteWebPort: Long,
    val identityName: String,
    val boardName: String,
    val serialNumber: String,
    val systemId: String,
    val directPublicHost: String,
)
