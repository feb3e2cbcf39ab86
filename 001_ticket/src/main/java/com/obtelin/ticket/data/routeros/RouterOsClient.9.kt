/*
 * Provisions a hotspot on a RouterOS router through its REST paths, using six ordered steps. Each
 * step reads the existing rows and then adds a resource or updates one found by name. All steps
 * share one log list, which is handed to provisionHotspotStep and returned on success. The
 * resources refer to each other by fixed names, so the pool and the profile must exist before the
 * servers that name them.
 */
package com.obtelin.ticket.data.routeros

import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null

    // Sets up the gateway address, DHCP pool, DHCP server, DHCP network, hotspot profile and
    // hotspot server on the router, one logged step at a time. Any failing step fails the result.
    override suspend fun provisionHotspot(
        iface: String, gatewayIp: String, poolStart: String, poolEnd: String,
        dnsName: String, hotspotName: String, loginBy: String,
    ): Result<List<String>> = runCatching {
        val log = mutableListOf<String>()
        val ep = "/rest/ip/hotspot"
        val poolName = "pool-netzone"
        val profileName = "hs-netzone"
        val network = gatewayIp.substringBeforeLast('.') + ".0/24"

        provisionHotspotStep(this,log,"Adresse passerelle $gatewayIp/24 sur $iface") {
            val ex = getRows("/rest/ip/address").any { (it["interface"] == iface) && (it["address"]?.startsWith("$gatewayIp/") == true) }
            if (!ex) putAdd("/rest/ip/address", buildJsonObject { put("address","$gatewayIp/24"); put("interface",iface); put("comment","Passerelle zone WiFi (NetZone)") })
        }
        provisionHotspotStep(this,log,"Pool DHCP $poolStart-$poolEnd") {
            val ex = getRows("/rest/ip/pool").firstOrNull { it["name"] == poolName }
            val body = buildJsonObject { put("name",poolName); put("ranges","$poolStart-$poolEnd") }
            // When a pool with this name exists, its .id is patched, so a rerun replaces the
            // range; otherwise a new pool is added.
            ex?.get(".id")?.let { patchSet("/rest/ip/pool", it, body) } ?: putAdd("/rest/ip/pool", body)
        }
        provisionHotspotStep(this,log,"Serveur DHCP") {
            // An existing server with this name is left unchanged, even if its interface differs.
            val ex = getRows("/rest/ip/dhcp-server").any { it["name"] == "dhcp-netzone" }
            if (!ex) putAdd("/rest/ip/dhcp-server", buildJsonObject { put("name","dhcp-netzone"); put("interface",iface); put("address-pool",poolName); put("lease-time","1h"); put("disabled","false") })
        }
        provisionHotspotStep(this,log,"Reseau DHCP $network") {
            // The match is on the exact address string, so the same subnet written another way
            // would be added again.
            val ex = getRows("/rest/ip/dhcp-server/network").any { it["address"] == network }
            if (!ex) putAdd("/rest/ip/dhcp-server/network", buildJsonObject { put("address",network); put("gateway",gatewayIp); put("dns-server",gatewayIp) })
        }
        provisionHotspotStep(this,log,"Profil hotspot ($loginBy)") {
            val ex = getRows("/rest/ip/hotspot/profile").firstOrNull { it["name"] == profileName }
            val body = buildJsonObject { put("name",profileName); put("hotspot-address",gatewayIp); put("dns-name",dnsName); put("login-by",loginBy); put("html-directory","hotspot") }
            ex?.get(".id")?.let { patchSet("/rest/ip/hotspot/profile", it, body) } ?: putAdd("/rest/ip/hotspot/profile", body)
        }
        provisionHotspotStep(this,log,"Serveur hotspot \"$hotspotName\"") {
            // Only the name is compared, so an existing server keeps its old interface and
            // profile.
            val ex = getRows(ep).any { it["name"] == hotspotName }
            if (!ex) putAdd(ep, buildJsonObject { put("name",hotspotName); put("interface",iface); put("address-pool",poolName); put("profile",profileName); put("disabled","false") })
        }
        log
    }

}
