/*
 * Carries the private key, server public key, endpoint host and port, and tunnel and hub CIDRs for
 * WireGuard provisioning.
 */
package com.obtelin.ticket.data.routeros

data class WireGuardProvision(
    val privateKey: String,
    val serverPubKey: String,
    val endpointHost: String,
    val endpointPort: Int,
    val tunnelCidr: String,
    val hubCidr: String,
)
