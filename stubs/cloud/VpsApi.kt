/*
 * Stand-in for the VPS API (base URL = the stand-in's /vps): the monthly ticket quota, reserve and
 * release (VpsQuotaRequest → VpsTicketQuota), for the account whose VPS token is the bearer; and
 * the remote-access enrolment: a router registered on the VPS (POST /routers) or enrolled again
 * (POST /routers/{id}/enroll) gets a one-time enrolment command whose URL (GET /enroll/{token}/v6|v7,
 * no bearer, as the router's own fetch) serves the RouterOS script made for that router: WireGuard
 * (v7) or OpenVPN (v6) to the VPS, the SSTP fallback and its routes, the VPS's management account,
 * and the failover scheduler unless `?scheduler=no`. Once its script was fetched, the router's redirections are the ports of
 * the seed's `tunnel` on host `localhost` (the VPS by name: the app refuses private addresses as a
 * gateway). An unknown route answers 404 "Route introuvable", as the VPS does.
 */
package com.obtelin.stubs.cloud

import com.obtelin.ticket.data.cloud.VpsApiError
import com.obtelin.ticket.data.cloud.VpsCreateRouterRequest
import com.obtelin.ticket.data.cloud.VpsCreateRouterResponse
import com.obtelin.ticket.data.cloud.VpsEnrollmentRequest
import com.obtelin.ticket.data.cloud.VpsEnrollmentResponse
import com.obtelin.ticket.data.cloud.VpsQuotaRequest
import com.obtelin.ticket.data.cloud.VpsRedirection
import com.obtelin.ticket.data.cloud.VpsRedirectionsResponse
import com.obtelin.ticket.data.cloud.VpsRouter
import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom

class VpsApi(private val store: CloudStore) {
    private class Enrolled(val owner: String, var router: VpsRouter, var token: String = "", var expires: Long = 0, var fetched: Boolean = false)

    private val routers = ArrayList<Enrolled>()
    private val random = SecureRandom()

    /** [path] is the request path under the VPS base. */
    fun handle(ex: HttpExchange, path: String) {
        try {
            val route = "${ex.requestMethod} ${path.trimEnd('/')}"
            when {
                route == "POST /tickets/reserve" -> quota(ex, release = false)
                route == "POST /tickets/release" -> quota(ex, release = true)
                route == "POST /routers" -> create(ex)
                route.matches(Regex("""POST /routers/\d+/enroll""")) -> ex.reply(200, enroll(ex, owned(ex, route), ex.body<VpsEnrollmentRequest>().rosVersion))
                route.matches(Regex("""GET /routers/\d+/redirections""")) -> ex.reply(200, redirections(owned(ex, route)))
                route.matches(Regex("""GET /enroll/[a-f0-9]{24}/v[67]""")) -> script(ex, route)
                else -> throw StubError(404, "Route introuvable")
            }
        } catch (e: StubError) {
            ex.reply(e.status, VpsApiError(e.message.orEmpty()))
        }
    }

    private fun quota(ex: HttpExchange, release: Boolean) {
        val account = store.vpsAccount(ex.bearer())
        val req = ex.body<VpsQuotaRequest>()
        ex.reply(200, store.quota(account, req.count, release))
    }

    /** Registers the router, or takes back the account's router of the same external key. */
    private fun create(ex: HttpExchange) {
        val owner = store.vpsAccount(ex.bearer())
        val req = ex.body<VpsCreateRouterRequest>()
        if (req.name.isBlank() || req.rosVersion !in setOf("v6", "v7")) throw StubError(400, "Nom et version RouterOS (v6|v7) requis")
        val enrolled = synchronized(routers) {
            routers.firstOrNull { it.owner == owner && req.externalKey != null && it.router.externalKey == req.externalKey }
                ?: Enrolled(owner, VpsRouter(routers.size + 1, req.name.trim(), externalKey = req.externalKey,
                    tunnelIp = "10.66.0.${routers.size + 2}")).also { routers += it }
        }
        val command = enroll(ex, enrolled, req.rosVersion)
        ex.reply(200, VpsCreateRouterResponse(enrolled.router, command.enrollCommand, command.expiresInMinutes))
    }

    /** The account's router named in [route]; 404 for another account's. */
    private fun owned(ex: HttpExchange, route: String): Enrolled {
        val owner = store.vpsAccount(ex.bearer())
        val id = route.split('/')[2].toInt()
        return synchronized(routers) { routers.firstOrNull { it.router.id == id && it.owner == owner } } ?: throw StubError(404, "Routeur introuvable")
    }

    /** A new one-time token for [enrolled], valid 30 minutes, and the command that fetches and imports its script. */
    private fun enroll(ex: HttpExchange, enrolled: Enrolled, rosVersion: String): VpsEnrollmentResponse {
        if (rosVersion !in setOf("v6", "v7")) throw StubError(400, "Version RouterOS (v6|v7) requise")
        synchronized(routers) {
            enrolled.token = ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            enrolled.expires = System.currentTimeMillis() + 30 * 60_000
            enrolled.fetched = false
            enrolled.router = enrolled.router.copy(rosVersion = rosVersion)
        }
        val url = "http://${ex.requestHeaders.getFirst("Host")}/vps/enroll/${enrolled.token}/$rosVersion"
        return VpsEnrollmentResponse("/tool fetch url=\"$url\" dst-path=obtelin-enroll.rsc; /import file-name=obtelin-enroll.rsc", 30)
    }

    private fun redirections(enrolled: Enrolled): VpsRedirectionsResponse =
        if (!enrolled.fetched) VpsRedirectionsResponse("localhost")
        else VpsRedirectionsResponse("localhost", store.tunnel.map { (service, port) -> VpsRedirection(service, port, port) })

    /** The enrolment script of the token's router, for the RouterOS version of its URL. */
    private fun script(ex: HttpExchange, route: String) {
        val (token, version) = route.split('/').let { it[2] to it[3] }
        val enrolled = synchronized(routers) { routers.firstOrNull { it.token == token && it.expires > System.currentTimeMillis() } }
            ?: throw StubError(404, "Enrôlement inconnu ou expiré")
        val r = enrolled.router
        val secret = ByteArray(9).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val tunnel = if (version == "v7") listOf(
            "/interface wireguard add name=wg-obtelin listen-port=13231 comment=obtelin-wg",
            "/interface wireguard peers add interface=wg-obtelin endpoint-address=localhost endpoint-port=51820 " +
                "allowed-address=10.66.0.1/32 persistent-keepalive=25s comment=obtelin-peer",
            "/ip address add address=${r.tunnelIp}/24 interface=wg-obtelin comment=obtelin-wg",
            "/ip route add dst-address=10.66.0.1/32 gateway=wg-obtelin comment=jpc-route-wg",
        ) else listOf(
            "/interface ovpn-client add name=jpc-ovpn connect-to=localhost user=r${r.id} password=\"$secret\" comment=obtelin-ovpn",
            "/ip route add dst-address=10.66.0.1/32 gateway=jpc-ovpn comment=jpc-route-ovpn",
        )
        val failover = if (ex.requestURI.query == "scheduler=no") emptyList() else listOf(
            "/system scheduler add name=obtelin-failover interval=1m comment=obtelin-failover " +
                "on-event=\"/interface sstp-client set [find name=jpc-sstp] disabled=no\"",
        )
        val lines = listOf("# obtelin remote access for \"${r.name}\" (RouterOS $version), tunnel ${r.tunnelIp}") + tunnel + listOf(
            "/interface sstp-client add name=jpc-sstp connect-to=localhost user=r${r.id} password=\"$secret\" disabled=yes comment=obtelin-sstp",
            "/ip route add dst-address=10.66.0.1/32 gateway=jpc-sstp disabled=yes comment=jpc-route-sstp",
            "/ip firewall filter add chain=input src-address=10.66.0.1 action=accept comment=obtelin-vps",
            "/user add name=obtelin-vps group=full password=\"$secret\" address=10.66.0.1/32 comment=obtelin-vps",
        ) + failover + ":log info \"obtelin: installation terminee\""
        synchronized(routers) { enrolled.fetched = true }
        val bytes = lines.joinToString("\r\n", postfix = "\r\n").encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
