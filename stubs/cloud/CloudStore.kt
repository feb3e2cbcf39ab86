/*
 * Stand-in for the state behind the maker's cloud and VPS APIs, in memory: the seed's accounts
 * (e-mail, password, verified or not, VPS token, tickets a month), a bearer token per sign-in, each
 * account's backup with its version, its cloud routers, the app pings, the latest app version and
 * the tickets used per account and month. No account ever holds a subscription or the admin role.
 */
package com.obtelin.stubs.cloud

import com.obtelin.ticket.data.cloud.AppPingRequest
import com.obtelin.ticket.data.cloud.AppVersionInfo
import com.obtelin.ticket.data.cloud.BackupPullResponse
import com.obtelin.ticket.data.cloud.CloudRouter
import com.obtelin.ticket.data.cloud.CloudUser
import com.obtelin.ticket.data.cloud.VpsTicketQuota
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.UUID

/** A refused request: answered with [status] and `{"error": message}`. */
class StubError(val status: Int, message: String) : Exception(message)

@Serializable
class SeedAccount(
    val id: String,
    val email: String,
    val password: String,
    val displayName: String = "",
    val verified: Boolean = true,
    val vpsToken: String = "",
    /** Tickets the VPS grants a month; -1 = unlimited. */
    val ticketsPerMonth: Int = 0,
)

@Serializable
class Seed(
    val accounts: List<SeedAccount> = emptyList(),
    val appVersion: AppVersionInfo = AppVersionInfo(),
    /** The enrolled routers' service ports (api, ssh, www, winbox) as the VPS tunnel reaches them on 127.0.0.1. */
    val tunnel: Map<String, Int> = emptyMap(),
)

class CloudStore(seedJson: String) {
    private val seed = Json { ignoreUnknownKeys = true }.decodeFromString(Seed.serializer(), seedJson)
    val appVersion: AppVersionInfo = seed.appVersion
    val tunnel: Map<String, Int> = seed.tunnel
    private val tokens = HashMap<String, String>()
    private val backups = HashMap<String, BackupPullResponse>()
    private val routers = HashMap<String, MutableList<CloudRouter>>()
    private val used = HashMap<Pair<String, YearMonth>, Int>()
    private var routerSeq = 0
    /** Last ping per install id. */
    val pings = LinkedHashMap<String, AppPingRequest>()

    /** The account's user as the cloud shows it: role `user`, always. */
    private fun SeedAccount.user() = CloudUser(id, email, displayName = displayName)

    private fun account(id: String) = seed.accounts.first { it.id == id }

    /** Checks e-mail and password; a verified account gets a new token, an unverified one none. */
    @Synchronized
    fun signIn(email: String, password: String): Pair<String, CloudUser>? {
        val acc = seed.accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) && it.password == password }
            ?: throw StubError(401, "E-mail ou mot de passe incorrect")
        if (!acc.verified) return null
        val token = "tok-" + UUID.randomUUID()
        tokens[token] = acc.id
        return token to acc.user()
    }

    /** The user of a bearer token; 401 without one or for a token that was signed out. */
    @Synchronized
    fun user(token: String?): CloudUser =
        tokens[token]?.let { account(it).user() } ?: throw StubError(401, "Session expirée")

    @Synchronized
    fun signOut(token: String?) { tokens.remove(token) }

    @Synchronized
    fun pushBackup(userId: String, payload: String, version: Int): BackupPullResponse =
        BackupPullResponse(payload, version, System.currentTimeMillis()).also { backups[userId] = it }

    @Synchronized
    fun backup(userId: String): BackupPullResponse? = backups[userId]

    @Synchronized
    fun routers(userId: String): List<CloudRouter> = routers[userId].orEmpty().toList()

    @Synchronized
    fun addRouter(userId: String, name: String, address: String): CloudRouter {
        if (name.isBlank()) throw StubError(400, "Nom du routeur requis")
        return CloudRouter(id = "cr${++routerSeq}", name = name, localHost = address)
            .also { routers.getOrPut(userId) { mutableListOf() } += it }
    }

    @Synchronized
    fun deleteRouter(userId: String, id: String, name: String) {
        val list = routers[userId].orEmpty()
        val gone = list.firstOrNull { if (id.isNotBlank()) it.id == id else it.name == name } ?: throw StubError(404, "Routeur introuvable")
        routers.getValue(userId).remove(gone)
    }

    @Synchronized
    fun ping(request: AppPingRequest) { pings[request.installId] = request }

    /** The account of a VPS bearer token (the seed's `vpsToken`). */
    @Synchronized
    fun vpsAccount(token: String?): String =
        seed.accounts.firstOrNull { it.vpsToken.isNotBlank() && it.vpsToken == token }?.id ?: throw StubError(401, "Jeton VPS invalide")

    /** Tickets used this month by [userId]. */
    @Synchronized
    fun ticketsUsed(userId: String): Int = used[userId to YearMonth.now(ZoneOffset.UTC)] ?: 0

    /** Takes up to [count] tickets of the month ([release] false) or gives [count] back. */
    @Synchronized
    fun quota(userId: String, count: Int, release: Boolean): VpsTicketQuota {
        if (count <= 0) throw StubError(400, "Nombre de tickets invalide")
        val month = YearMonth.now(ZoneOffset.UTC)
        val limit = account(userId).ticketsPerMonth
        val before = used[userId to month] ?: 0
        val granted = when {
            release -> 0
            limit < 0 -> count
            else -> minOf(count, (limit - before).coerceAtLeast(0))
        }
        val now = if (release) (before - count).coerceAtLeast(0) else before + granted
        used[userId to month] = now
        val remaining = if (limit < 0) null else limit - now
        return VpsTicketQuota(month.toString(), now, limit, limit < 0, remaining, month.plusMonths(1).atDay(1).toString(),
            granted, 0, remaining)
    }
}
