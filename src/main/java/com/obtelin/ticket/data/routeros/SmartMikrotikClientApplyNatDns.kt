package com.obtelin.ticket.data.routeros

/** Request that applies the NAT and DNS setup on the client it is run against. */
internal fun applyNatDnsRequest(wanInterface: String, dnsServers: String): suspend (MikrotikClient) -> Result<Unit> =
    { it.applyNatDns(wanInterface, dnsServers) }
