/*
 * Talks to a RouterOS router's API to read its identity and resources, list hotspot profiles,
 * create or update a profile from an internet plan, and add a hotspot user for a ticket. Each
 * public operation runs its commands inside one session block and wraps the outcome in a Result
 * through runCatching, so thrown errors reach callers as failures rather than as exceptions.
 * Replies are handled as lists of string maps, and a reply row holding a "!trap" key is turned
 * into an IllegalStateException with a French message. Helper methods derive endpoint order,
 * per-host timeouts and user-facing unreachable messages from the RouterConfig.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.Ticket

/**
 * Client MikroTik RouterOS API (port 8728, ou 8729 avec TLS).
 *
 * Responsabilités :
 *  - créer ou mettre à jour les profils `hotspot profile` à partir des
 *    [InternetPlan]
 *  - créer les utilisateurs `hotspot user` qui correspondent aux tickets
 *
 * Les endpoints candidats sont essayés en commençant par [preferredHost]
 * lorsqu'il en fait partie. Timeouts adaptés LAN / distant.
 */
class RouterOsApiClient : MikrotikClient {

    /**
     * Ports used when the config gives no positive port: 8729 when TLS is on, 8728 otherwise.
     */
    private companion object {
        const val DEFAULT_PORT = 8728
        const val DEFAULT_PORT_TLS = 8729
    }

    @Volatile private var preferredHost: String? = null

    private fun orderedEndpoints(cfg: RouterConfig): List<Pair<String, Int>> {
        // A port of zero or below falls back to the default. For example, port 0 with useTls true
        // gives 8729.
        val defaultPort = cfg.port.takeIf { it > 0 } ?: if (cfg.useTls) DEFAULT_PORT_TLS else DEFAULT_PORT
        // With no candidate endpoints, the result is a single pair of apiHost and the default
        // port.
        val endpoints = cfg.candidateEndpoints().ifEmpty {
            listOf(cfg.apiHost() to defaultPort)
        }
        val preferred = preferredHost
        // Example: with endpoints A, B, C and preferredHost B, the result is B, A, C. Every entry
        // for the preferred host moves to the front and the rest keep their order. If the
        // preferred host is absent, the list is returned unchanged.
        if (preferred != null && endpoints.any { it.first == preferred }) {
            return endpoints.filter { it.first == preferred } + endpoints.filter { it.first != preferred }
        }
        return endpoints
    }

    private fun friendlyUnreachable(
        cfg: RouterConfig,
        endpoints: List<Pair<String, Int>>,
        lastError: Throwable?,
        diag: String = "",
    ): Throwable {
        // An IllegalStateException whose message starts with "Autre routeur" is returned with that
        // message as is, ahead of every other case.
        val identityMismatch = (lastError as? IllegalStateException)?.message
            ?.takeIf { it.startsWith("Autre routeur") }
        if (identityMismatch != null) return RouterUnreachableException(identityMismatch, lastError)
        // L'API a répondu mais a refusé l'authentification : ce n'est PAS un problème de joignabilité.
        // On distingue pour orienter l'utilisateur (identifiants) plutôt que de dire « injoignable ».
        val authRefused = diag.contains("Identifiants refuses", true) ||
            lastError?.message?.contains("Identifiants refuses", true) == true
        // The match ignores case and checks both the diagnostic text and the last error's message.
        if (authRefused) {
            val suffix = if (diag.isNotBlank()) "\n\n⚙ Diagnostic: $diag" else ""
            return RouterUnreachableException(
                "Le routeur repond mais refuse la connexion : nom d'utilisateur ou mot de passe incorrect. " +
                    "Verifiez les identifiants enregistres pour ce routeur." +
                    suffix,
                lastError,
            )
        }
        // The remote wording is chosen when any tried host is the gateway host or equals the
        // trimmed remoteHost.
        val remoteAttempted = endpoints.any { (host, _) ->
            cfg.isGatewayHost(host) || host == cfg.remoteHost.trim()
        }
        val base = if (remoteAttempted) {
            "Routeur injoignable a distance. Le tunnel VPN est peut-etre en cours de montee — " +
                "patientez quelques secondes puis reessayez. Verifiez aussi que le routeur est " +
                "allume et connecte a Internet."
        } else {
            "Routeur injoignable. Verifiez qu'il est allume et sur le meme reseau, " +
                "ou activez l'acces distant (VPN) pour le joindre depuis n'importe ou."
        }
        // The diagnostic is appended after a blank line only when it is not blank.
        val suffix = if (diag.isNotBlank()) "\n\n⚙ Diagnostic: $diag" else ""
        return RouterUnreachableException(base + suffix, lastError)
    }

    /**
     * Returns one pair for local hosts (6000, 8000) and a larger pair for all other hosts (12000,
     * 20000).
     */
    fun timeoutsFor(cfg: RouterConfig, host: String): Pair<Int, Int> =
        if (cfg.isLocalHost(host)) 6000 to 8000 else 12000 to 20000

    override suspend fun testConnection(): Result<RouterIdentity> = runCatching {
        session { api ->
            val readId = api.execute("/system/identity/print")
            // Takes the first reply row that has a name. With no such row, the identity is an
            // empty string.
            val id = readId.mapNotNull { it["name"] }.firstOrNull().orEmpty()
            val readRes = api.execute("/system/resource/print")
            // Only the first resource row is read, and any missing field becomes an empty string.
            val resource = readRes.firstOrNull().orEmpty()
            RouterIdentity(
                identity = id,
                version = resource["version"].orEmpty(),
                boardName = resource["board-name"].orEmpty(),
                cpuLoad = resource["cpu-load"].orEmpty(),
            )
        }
    }

    override suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>> = runCatching {
        session { api ->
            api.execute("/ip/hotspot/profile/print")
                .mapNotNull {
                    // Rows without a name are dropped, and a missing .id becomes an empty string.
                    val name = it["name"] ?: return@mapNotNull null
                    HotspotProfileDto(id = it[".id"].orEmpty(), name = name)
                }
        }
    }

    override suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> = runCatching {
        session { api ->
            val existing = api.execute("/ip/hotspot/profile/print")
                .firstOrNull { it["name"] == plan.name }
            // The lookup uses exact name equality, so the plan name is the key that links a plan
            // to its profile. If names are duplicated, only the first match is updated.
            if (existing == null) {
                // shared-users is fixed at 1 in both the add branch and the set branch.
                val res = api.execute(
                    command = "/ip/hotspot/profile/add",
                    parameters = mapOf(
                        "name" to plan.name,
                        "shared-users" to "1",
                        "rate-limit" to plan.rateLimit,
                    ),
                )
                // Failure is detected only by a reply row that carries a "!trap" key.
                if (res.any { it.containsKey("!trap") }) {
                    throw IllegalStateException(
                        "Creation du profil hotspot \"${plan.name}\" impossible. Verifiez les droits du compte API routeur.",
                    )
                }
                // Both branches return the plan name, not a router id.
                plan.name
            } else {
                // The set command needs the router's .id, so a matching row without one fails the
                // whole call.
                val id = existing[".id"] ?: throw IllegalStateException("Profil hotspot sans identifiant routeur.")
                val res = api.execute(
                    command = "/ip/hotspot/profile/set",
                    parameters = mapOf(
                        ".id" to id,
                        "shared-users" to "1",
                        "rate-limit" to plan.rateLimit,
                    ),
                )
                if (res.any { it.containsKey("!trap") }) {
                    throw IllegalStateException("Mise a jour du profil \"${plan.name}\" impossible.")
                }
                plan.name
            }
        }
    }

    override suspend fun createHotspotUser(
        ticket: Ticket,
        profileName: String,
        comment: String,
        limitUptime: String,
        dataLimitBytes: Long?,
        hotspotServer: String,
    ): Result<Unit> = runCatching {
        session { api ->
            val params = buildMap {
                put("server", hotspotServer)
                put("name", ticket.username)
                put("password", ticket.sshPassword)
                put("profile", profileName)
                put("comment", comment)
                put("limit-uptime", limitUptime)
                put("disabled", "no")
                // limit-bytes-total is sent only for a positive limit. A null or zero value omits
                // the field.
                if (dataLimitBytes != null && dataLimitBytes > 0L) {
                    put("limit-bytes-total", dataLimitBytes.toString())
                }
            }
            val readRes = api.execute("/ip/hotspot/user/add", parameters = params)
            if (readRes.any { it.containsKey("!trap") }) {
                // Quotes the first message field found in any reply row. If there is none, the
                // text ends right after the colon.
                val msg = readRes.firstNotNullOfOrNull { it["message"] }.orEmpty()
                throw IllegalStateException(
                    "Routeur a refuse la creation de l'utilisateur ${ticket.username}: $msg"
                )
            }
        }
    }
}
