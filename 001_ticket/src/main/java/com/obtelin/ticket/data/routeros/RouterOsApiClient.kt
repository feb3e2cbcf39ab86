/*
 * Keeps at most one open router session and runs every operation through it while holding a mutex,
 * so calls never overlap. connect only records the target; the socket is opened lazily by session,
 * which reuses the persistent session or races all endpoints from orderedEndpoints. A race runs up
 * to three passes with backoff. The winning host is saved in preferredHost and routeCache so it
 * gets a head start next time. disconnect clears the target, closes the socket and cancels any
 * race still running.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Holds the connection state, the connect and disconnect entry points, and the
// logic that races several router endpoints to open a session.
class RouterOsApiClient(
    private val routeCache: RouteCache = RouteCache.None,
) : MikrotikClient {

    @Volatile private var config: RouterConfig? = null
    private val ioScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Host that last won a race, or the cached one loaded on connect; raceConnect delays every
     * other host.
     */
    @Volatile private var preferredHost: String? = null
    private val connectionMutex = Mutex()

    /**
     * The winning session, reused until a transport error, a target change or disconnect closes
     * it.
     */
    @Volatile private var persistent: Winner? = null

    val lastConnectedHost: String? get() = preferredHost

    override fun connect(router: RouterConfig) {
        // Only a change of connection target reloads the preferred host and drops the open socket;
        // reconnecting to the same target keeps the live session.
        val sameTarget = config?.sameConnectionTarget(router) == true
        config = router
        if (!sameTarget) {
            // A blank cached value counts as no preference.
            preferredHost = routeCache.get(hostKey(router))?.takeIf { it.isNotBlank() }
            closePersistent()
        }
    }

    override fun disconnect() {
        config = null
        preferredHost = null
        closePersistent()
        // Cancels in-flight race coroutines while leaving the scope usable for later connects.
        ioScope.coroutineContext[Job]?.cancelChildren()
    }

    private fun closePersistent() {
        persistent?.let { runCatching { it.socket.close() } }
        persistent = null
    }

    /**
     * One cache entry per router id, so routers never share a preferred host.
     */
    private fun hostKey(router: RouterConfig): String = "rt_host_${router.id}"

    /**
     * Every operation holds connectionMutex for its whole run, including reconnect retries and
     * backoff delays.
     */
    private suspend fun <T> session(block: (Session) -> T): T = connectionMutex.withLock {
        withContext(Dispatchers.Default) {
            val cfg = config ?: error("Routeur non connecte. Appelez connect() d'abord.")

            val cached = persistent
            // Drops a socket opened for an earlier target, in case connect changed the target
            // since it was opened.
            if (cached != null && !cached.target.sameConnectionTarget(cfg)) {
                runCatching { cached.socket.close() }
                persistent = null
            }

            persistent?.let { alive ->
                try {
                    alive.session.operationSafety.begin()
                    return@withContext block(alive.session)
                } catch (e: RouterTransportException) {
                    closePersistent()
                    // A failed reused session falls through to a fresh connection and reruns block
                    // only when retrySafe reports true; otherwise the error propagates.
                    if (!alive.session.operationSafety.retrySafe) throw e
                }
            }

            val endpoints = orderedEndpoints(cfg)
            var lastError: Throwable? = null
            val diag = StringBuilder()
            for (attempt in 0 until CONNECT_PASSES) {
                val winner = raceConnect(cfg, endpoints, diag) { lastError = it }
                if (winner != null) {
                    preferredHost = winner.host
                    routeCache.put(hostKey(cfg), winner.host)
                    persistent = winner
                    try {
                        winner.session.operationSafety.begin()
                        return@withContext block(winner.session)
                    } catch (e: RouterTransportException) {
                        closePersistent()
                        // Errors on a freshly opened session are never retried.
                        throw e
                    }
                }
                // Backoff doubles per pass: 400 ms after the first, 800 ms after the second, none
                // after the third.
                if (attempt < CONNECT_PASSES - 1) delay(RETRY_BASE_DELAY_MS shl attempt)
            }
            throw friendlyUnreachable(cfg, endpoints, lastError, diag.toString())
        }
    }

    private suspend fun raceConnect(
        cfg: RouterConfig,
        endpoints: List<Pair<String, Int>>,
        diag: StringBuilder,
        onError: (Throwable) -> Unit,
    ): Winner? {
        if (endpoints.isEmpty()) return null
        val preferred = preferredHost
        val deferred = CompletableDeferred<Winner?>()
        val guard = Mutex()
        // Counts endpoints still trying; only failures decrement it.
        var outstanding = endpoints.size

        val jobs = endpoints.map { (host, port) ->
            ioScope.launch {
                // Non-preferred endpoints wait a little so the last known good host gets a head start.
                if (preferred != null && host != preferred) {
                    delay(PREFERRED_HEAD_START_MS)
                }
                try {
                    val result = openSession(cfg, host, port)
                    // complete returns false once another endpoint has won, so this extra socket
                    // is closed and one connection stays open.
                    if (!deferred.complete(result)) result.socket.close()
                } catch (e: Throwable) {
                    diag.append("\n- ").append(host).append(':').append(port)
                        .append(" -> ").append(e.simpleType()).append(": ").append(e.message)
                    onError(e)
                    // Once every endpoint has failed, the deferred completes with null, so await
                    // returns instead of waiting forever.
                    guard.withLock {
                        outstanding--
                        if (outstanding == 0) deferred.complete(null)
                    }
                }
            }
        }

        return try {
            deferred.await()
        } finally {
            // Cancels the losers, whether await returned or the caller was cancelled.
            jobs.forEach { it.cancel() }
        }
    }

    private companion object {
        const val LOCAL_CONNECT_TIMEOUT_MS = 6_000
        const val LOCAL_READ_TIMEOUT_MS = 8_000
        const val REMOTE_CONNECT_TIMEOUT_MS = 12_000
        const val REMOTE_READ_TIMEOUT_MS = 20_000
        const val CONNECT_PASSES = 3
        const val BULK_CHUNK = 50
        const val RETRY_BASE_DELAY_MS = 400L
        const val PREFERRED_HEAD_START_MS = 350L
    }
}
