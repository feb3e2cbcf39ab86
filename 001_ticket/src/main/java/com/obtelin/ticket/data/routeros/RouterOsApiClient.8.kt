/*
 * Sends commands to a MikroTik router over the RouterOS API, one socket per call. `runDetached`
 * reads the stored `config`, tries each endpoint in turn, logs in and checks the router's live
 * identity before sending one command. The host that passes is recorded in `preferredHost`. The
 * private helpers take an already logged-in `Session` and send print, add, set and remove
 * sentences, with arguments as `=key=value` and queries as `?name=`.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.RawSocket
import com.obtelin.ticket.platform.openSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RouterOsApiClient : MikrotikClient {
    private companion object

    @Volatile
    private var config: RouterConfig? = null

    /**
     * Records the last host that passed the identity check. It is written just before the command
     * is sent.
     */
    @Volatile
    private var preferredHost: String? = null

    // Tries each endpoint in order; the first one that logs in and shows an accepted identity runs the command.
    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        withContext(Dispatchers.Default) {
            val cfg = config ?: error("Routeur non connecte. Appelez connect() d'abord.")
            val endpoints = orderedEndpoints(cfg)
            // For example, path `/ip/hotspot/user/remove` with params `{.id=*5}` gives the words
            // `["/ip/hotspot/user/remove", "=.id=*5"]`.
            val words = listOf(path) + params.map { "=${it.key}=${it.value}" }
            var lastError: Throwable? = null
            val diag = StringBuilder()
            for ((host, port) in endpoints) {
                var sock: RawSocket? = null
                var authenticated = false
                try {
                    val (connectMs, readMs) = timeoutsFor(cfg, host)
                    sock = openSocket(host, port, connectMs, readMs, cfg.useTls)
                    val s = Session(sock)
                    s.login(cfg.username, cfg.password)
                    val live = s.readIdentity()
                    if (!cfg.acceptsEndpointIdentity(host, live)) {
                        // Uses the serial number in the message when the identity name is blank.
                        val label = live.identity.ifBlank { live.serialNumber }
                        lastError = IllegalStateException("Autre routeur sur $host ($label)")
                        diag.append("[$host:$port identite '${live.identity}' refusee] ")
                        // The socket is closed and nulled here so the `finally` block does not
                        // close it twice, and the loop moves on to the next endpoint.
                        sock.close()
                        sock = null
                        continue
                    }
                    // Set only after the identity is accepted, so errors thrown from here on are
                    // rethrown by the catch block.
                    authenticated = true
                    preferredHost = host
                    s.talkDetached(words)
                    sock.close()
                    sock = null
                    return@withContext
                } catch (e: Throwable) {
                    // Once logged in, failures belong to the command itself: no fallback to another endpoint.
                    if (authenticated) throw e
                    lastError = e
                    diag.append("[$host:$port ${e::class.simpleName}: ${e.message}] ")
                } finally {
                    // Closes whatever socket is still open on every path; any error from `close`
                    // is swallowed.
                    runCatching { sock?.close() }
                }
            }
            // Reached only when no endpoint ran the command. With an empty endpoint list,
            // `lastError` is still null.
            throw friendlyUnreachable(cfg, endpoints, lastError, diag.toString())
        }
    }

    private fun identityOf(s: Session): RouterIdentity = s.readIdentity()

    private fun hotspotProfilesOf(s: Session): List<HotspotProfileDto> =
        s.talk(listOf("/ip/hotspot/user/profile/print")).map { HotspotProfileDto(id = it[".id"], name = it["name"]) }

    private fun upsertHotspotProfile(plan: InternetPlan, s: Session): String {
        // Falls back to `obtelin-` plus the first 8 characters of the plan id; an id shorter than
        // 8 is used whole.
        val profileName = plan.routerProfileName ?: ("obtelin-" + plan.id.take(8))
        val existing = s.talk(listOf("/ip/hotspot/user/profile/print", "?name=$profileName")).firstOrNull()
        val op = if (existing != null) "set" else "add"
        val words = mutableListOf("/ip/hotspot/user/profile/$op")
        words += hotspotPlanProfileFields(plan, profileName).map { "=${it.key}=${it.value}" }
        // A `set` needs the existing `.id`. If the printed row has none, the set is sent without
        // it.
        if (existing != null) existing[".id"]?.let { words.add("=.id=$it") }
        s.talk(words)
        return profileName
    }

    private fun createHotspotUser(ticket: Ticket, profileName: String, comment: String, limitUptime: String?, dataLimitBytes: Long?, hotspotServer: String?, s: Session) {
        val fields = hotspotTicketFields(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer)
        s.talk(listOf("/ip/hotspot/user/add") + fields.map { "=${it.key}=${it.value}" })
    }

    private fun deleteHotspotUser(username: String, s: Session) {
        // Returns silently when no user has this name. Only the first match is removed.
        val id = s.talk(listOf("/ip/hotspot/user/print", "?name=$username")).firstOrNull()?.get(".id") ?: return
        s.talk(listOf("/ip/hotspot/user/remove", "=.id=$id"))
    }

    private fun deployHotspotFile(relativePath: String, content: String, s: Session) {
        val fileName = "hotspot/$relativePath"
        // Files cannot be created through this path; only the contents of an existing `hotspot/`
        // file are replaced.
        val existing = s.talk(listOf("/file/print", "?name=$fileName")).firstOrNull()
            ?: throw UnsupportedOperationException("Le fichier $fileName n'existe pas encore sur le routeur. La creation de fichier via l'API n'est pas supportee : televersez d'abord le portail.")
        s.talk(listOf("/file/set", "=.id=${existing[".id"]}", "=contents=$content"))
    }
}
