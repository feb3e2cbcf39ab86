/*
 * Connects to one candidate address of a router over the RouterOS API and offers the result to a
 * shared race. Control runs from opening the socket to login, reading the identity, the acceptance
 * check, then completing the shared deferred and counting down. Every failure is reported to
 * onError and recorded in diag before the countdown, so each job decrements exactly once.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.data.routeros.RouterOsApiClient.Session
import com.obtelin.ticket.data.routeros.RouterOsApiClient.Winner
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.RawSocket
import com.obtelin.ticket.platform.openSocket
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Une tentative de connexion à une IP [host] pour [RouterOsApiClient.raceConnect].
 *
 * [remaining] et [diag] sont des accumulateurs partagés entre les jobs du même
 * race : [remaining] compte à rebours les jobs restants (le dernier à terminer
 * sans gagnant complète [deferred] à `null`), [diag] agrège les échecs par IP pour le message
 * d'erreur consolidé. Les deux sont protégés par [lock].
 */
internal class RaceConnectJob(
    private val client: RouterOsApiClient,
    val cfg: RouterConfig,
    private val onError: (Throwable) -> Unit,
    private val lock: Mutex,
    internal val deferred: CompletableDeferred<Winner?>,
    internal val diag: StringBuilder,
    internal val remaining: Ref.IntRef,
    var host: String,
    val port: Int,
    val preferred: String?,
) {
    suspend fun run() {
        // L'IP préférée part un peu avant les autres.
        if (preferred != null && host != preferred) delay(350L)
        var raw: RawSocket? = null
        var toReturn: Winner? = null
        try {
            // Connect and read timeouts are asked of the client per host, so each address in the
            // race can get its own limits.
            val (connectMs, readMs) = client.timeoutsFor(cfg, host)
            raw =
                openSocket(
                    host = host,
                    port = port,
                    connectTimeoutMs = connectMs,
                    readTimeoutMs = readMs,
                    tls = cfg.useTls,
                )
            val session = Session(raw)
            // Login must succeed before the identity is read; any failure here jumps to the catch
            // block with the socket still open.
            session.login(user = cfg.username, password = cfg.password)
            val ident = session.readIdentity()
            // A device that answers and logs in but reports another identity is not accepted: no
            // Winner is built and its socket is closed.
            if (cfg.acceptsEndpointIdentity(host, ident)) {
                toReturn = Winner(
                    session = session,
                    socket = raw,
                    host = host,
                    port = port,
                    target = cfg,
                )
            } else {
                // When the identity name is blank, the serial number is shown instead.
                onError(IllegalStateException("Autre routeur sur $host (${ident.identity.ifBlank { ident.serialNumber }})"))
                runCatching { raw.close() }
                lock.withLock { diag.append("[$host:$port identite '${ident.identity}' refusee] ") }
            }
        } catch (t: Throwable) {
            onError(t)
            // raw is still null if openSocket threw, and a failing close is swallowed so the
            // diagnostic line is still appended.
            runCatching { raw?.close() }
            // Garde le motif par IP pour le message d'erreur consolidé.
            lock.withLock { diag.append("[$host:$port ${t::class.simpleName}: ${t.message}] ") }
        }
        toReturn
            ?.also { win: Winner ->
                if (!deferred.complete(win)) {
                    runCatching { win.socket.close() }
                }
            }
        // The decrement and the zero test share one lock, so only one job can observe zero; with
        // three jobs the count goes 3, 2, 1, 0.
        val allFailed = lock.withLock {
            remaining.element--
            remaining.element == 0
        }
        // If a winner already completed the deferred, this call has no effect, so null is only
        // delivered when no job won.
        if (allFailed) deferred.complete(null)
    }
}
