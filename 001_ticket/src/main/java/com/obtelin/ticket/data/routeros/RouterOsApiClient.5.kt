/*
 * Runs router management tasks over the RouterOS API, such as NAT and DNS setup, hotspot
 * provisioning, PPP expiry profiles, identity changes and the service list. Each operation opens
 * its own session, sends commands through the session's client and wraps the work in runCatching,
 * so any exception becomes a failed Result. No state is kept between calls; everything persists on
 * the router.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterService

class RouterOsApiClient : MikrotikClient {
    private companion object

    override suspend fun applyNatDns(
        wanInterface: String,
        dnsServers: String
    ): Result<Unit> = runCatching {
        session { client ->
            client.addMasqueradeIfMissing(wanInterface)
            client.allowDnsForwarding(wanInterface)

            // Only the first server from dnsServers is sent upstream; when none is found, the
            // masquerade and DNS forwarding steps still apply and upstream DNS is left as it was.
            val currentDns = firstDnsServer(dnsServers)
            if (currentDns != null) {
                client.setUpstreamDns(currentDns)
            }
        }
    }

    override suspend fun countActiveUsers(): Result<Int> = runCatching {
        session { client ->
            client.command("/ip/hotspot/active/print", ".proplist=.id").size +
                client.command("/ppp/active/print", ".proplist=.id").size
        }
    }

    override suspend fun provisionHotspot(
        iface: String,
        gatewayIp: String,
        poolStart: String,
        poolEnd: String,
        dnsName: String,
        hotspotName: String,
        loginBy: String
    ): Result<List<String>> = runCatching {
        session { client ->
            val pool = "$poolStart-$poolEnd"

            // 1. Version detection - allow it but log it
            val version = client.systemVersion()
            debug { "Detected RouterOS version $version" }

            // 2. Ensure IP pool
            // Prefer modifying the existing setup profile if default config exists
            val profileName = "default"
            // The check is whether any pool exists at all; if one does, the set targets the pool
            // named "default".
            if (client.firstId("/ip/pool/print") == null) {
                client.command(
                    "/ip/pool/add",
                    "=name=$profileName",
                    "=ranges=$pool"
                )
            } else {
                 client.command(
                    "/ip/pool/set",
                    "=numbers=$profileName",
                    "=ranges=$pool"
                )
            }

            // 3. Ensure Interface IP
            if (!client.hasAddressOnInterface(iface, gatewayIp)) {
                client.command(
                    "/ip/address/add",
                    "=interface=$iface",
                    "=address=$gatewayIp"
                )
            } else {
                 // Update if exists
                val id = client.firstId("/ip/address/print", "?interface=$iface")
                // Only the first address entry on the interface is overwritten with gatewayIp; if
                // none is returned, nothing changes.
                if (id != null) {
                    client.command("/ip/address/set", "=numbers=$id", "=address=$gatewayIp")
                }
            }

            // 4. Enable Hotspot Service
            val hotspotSetup = client.command(
                "/ip/hotspot/setup",
                "=interface=$iface",
                "=address-pool=$pool",
                "=addresses-per-mac=1"
            )
            debug { "Hotspot setup output: $hotspotSetup" }

            // 5. Configure Server (Properties)
            val serverId = client.firstId("/ip/hotspot/print", "?interface=$iface") 
                ?: error("Hotspot was created but server entry for $iface is missing.")
            
            // A missing server entry throws above and fails the whole Result. Each property is set
            // in its own command, and the server is enabled last.
            client.command("/ip/hotspot/set", "=numbers=$serverId", "=name=$hotspotName")
            client.command("/ip/hotspot/set", "=numbers=$serverId", "=login-by=$loginBy")
            client.command("/ip/hotspot/set", "=numbers=$serverId", "=disabled=no")

            // 6. Configure DNS Name (optional)
            if (dnsName.isNotBlank()) {
                // The hotspot profile is addressed by the same "default" name used for the IP
                // pool.
                client.command("/ip/hotspot/profile/set", "=numbers=$profileName", "=dns-name=$dnsName")
            }

            // These messages are fixed text built from the inputs, not values read back from the
            // router.
            listOf(
                "Hotspot provisioned on $iface.",
                "Gateway IP ensured on $iface.",
                "IP pool applied: $pool.",
                "Hotspot name: $hotspotName.",
                "Login method: $loginBy."
            )
        }
    }

    override suspend fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        retentionDays: Int
    ): Result<Unit> = runCatching {
        // Only the guard script depends on the retention period; it is built before connecting.
        val guard = MikrotikScripts.guard(retentionDays)
        // The same text serves as both scheduler name and comment for the guard entry.
        val guardComment = MikrotikScripts.guardComment(retentionDays)

        session { client ->
            val onLogin = MikrotikScripts.profileOnLogin(validity, price, sellingPrice, lockUser, notice)
            // When this returns false, the profile named profileName is set directly, with
            // lockUser mapped to only-one "yes" or "no".
            if (!client.addPppProfileIfMissing(profileName, validity, onLogin, sellingPrice)) {
                client.command(
                    "/ppp/profile/set",
                    "=numbers=$profileName",
                    "=on-up=$onLogin",
                    "=comment=$sellingPrice",
                    "=only-one=${if (lockUser) "yes" else "no"}"
                )
            }

            // The guard runs daily at 00:05:00.
            client.upsertScheduledScript(
                name = guardComment,
                start = "00:05:00",
                source = guard,
                comment = guardComment,
                interval = "1d 00:00:00"
            )
        }
    }

    override suspend fun setIdentity(name: String): Result<Unit> = runCatching {
        session { client ->
            client.command("/system/identity/set", "=name=$name")
        }
    }

    override suspend fun listServices(): Result<List<RouterService>> = runCatching {
        // Each of the eight services is queried by name; services with no row are dropped by
        // mapNotNull, and a row without a port falls back to the listed default. enabled is true
        // only when "disabled" is present and not "true"; a missing field gives false.
        session { client ->
            listOf(
                "winbox" to "8291",
                "ssh" to "22",
                "telnet" to "23",
                "ftp" to "21",
                "api" to "8728",
                "api-ssl" to "8729",
                "www" to "80",
                "www-ssl" to "443"
            ).mapNotNull { (serviceName, fallbackPort) ->
                client.firstRow("/ip/service/print", "?name=$serviceName")?.let { row ->
                    RouterService(
                        name = row["name"] ?: serviceName,
                        port = row["port"] ?: fallbackPort,
                        enabled = row["disabled"]?.equals("true", ignoreCase = true) == false,
                        id = row[".id"]
                    )
                }
            }
        }
    }
}
