/*
 * Runs SSH operations for the desktop build through JSch: SFTP upload and download, remote command
 * execution, and cached local port forwards. Every entry point builds its session the same way.
 * Host keys are checked against PinnedSshHosts with StrictHostKeyChecking on, sockets come from
 * WifiBoundSocketFactory, port 22 is used when port is zero or negative, and allowLegacyRouterOs
 * appends extra algorithms before connect. One-shot calls run on Dispatchers.IO and disconnect the
 * channel, then the session, in finally blocks. Forwards instead keep their sessions in
 * SshForwards, guarded by a lock on that object, until sshCloseForwards drops them all.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Opens a connected session and SFTP channel, hands the channel to block and returns its result.
 * The channel is disconnected before the session whatever block does, so block must not keep the
 * channel. Exceptions from connect or block propagate after this cleanup.
 */
private suspend fun <T> withSftp(
    host: String,
    port: Int,
    user: String,
    password: String,
    timeoutMs: Int,
    hostKeyAlias: String?,
    block: (ChannelSftp) -> T,
): T = withContext(Dispatchers.IO) {
    val jsch = JSch()
    jsch.setHostKeyRepository(PinnedSshHosts)
    val session = jsch.getSession(user, host, if (port > 0) port else 22)
    session.setSocketFactory(WifiBoundSocketFactory(timeoutMs))
    session.setPassword(password)
    // Only a non-blank alias is applied, making the pinned key lookup use the alias instead of the
    // host name; null or blank keeps lookup by host.
    if (!hostKeyAlias.isNullOrBlank()) session.setHostKeyAlias(hostKeyAlias)
    session.setConfig("StrictHostKeyChecking", "yes")
    // Must run before connect, because the algorithm lists are read during key exchange.
    session.allowLegacyRouterOs()
    session.setTimeout(timeoutMs)
    try {
        session.connect(timeoutMs)
        val sftp = (session.openChannel("sftp") as ChannelSftp)
        sftp.connect(timeoutMs)
        try {
            block(sftp)
        } finally {
            sftp.disconnect()
        }
    } finally {
        session.disconnect()
    }
}

/** Écriture binaire SFTP ; crée au besoin les répertoires parents du chemin distant. */
suspend fun sshPutBytes(
    host: String, port: Int, user: String, password: String,
    remotePath: String, bytes: ByteArray,
    timeoutMs: Int = 20_000, hostKeyAlias: String? = null,
) = withSftp(host, port, user, password, timeoutMs, hostKeyAlias) { sftp ->
    val parts = remotePath.split('/').filter { it.isNotBlank() }
    // Creates each parent directory in turn. For "a/b/f.txt" the loop stats "a" then "a/b" and
    // calls mkdir for any path whose stat fails. mkdir errors are swallowed, so a failed creation
    // surfaces only when put fails.
    if (parts.size > 1) {
        val dirs = parts.dropLast(1)
        val acc = StringBuilder(if (remotePath.startsWith('/')) "/" else "")
        for (d in dirs) {
            acc.append(d)
            val path = acc.toString()
            if (runCatching { sftp.stat(path) }.isFailure) runCatching { sftp.mkdir(path) }
            acc.append('/')
        }
    }
    // OVERWRITE replaces any existing file at remotePath.
    sftp.put(ByteArrayInputStream(bytes), remotePath, ChannelSftp.OVERWRITE)
}

/** Lecture binaire SFTP. Renvoie le contenu du fichier distant. */
suspend fun sshGetFile(
    host: String, port: Int, user: String, password: String,
    remotePath: String, timeoutMs: Int = 20_000, hostKeyAlias: String? = null,
): ByteArray = withSftp(host, port, user, password, timeoutMs, hostKeyAlias) { sftp ->
    val out = ByteArrayOutputStream()
    // The whole remote file is buffered in memory before it is returned.
    sftp.get(remotePath, out)
    out.toByteArray()
}

/**
 * Runs one command over an exec channel and returns stdout followed by stderr, or "(aucune
 * sortie)" when both are blank. Besides JSch's own timeouts, a wall-clock deadline bounds the
 * whole call, including the reading of output.
 */
suspend fun sshExec(
    host: String, port: Int, user: String, password: String, command: String,
    timeoutMs: Int = 8000, hostKeyAlias: String? = null
): String = withContext(Dispatchers.IO) {
    val jsch = JSch()
    jsch.setHostKeyRepository(PinnedSshHosts)
    val session = jsch.getSession(user, host, if (port > 0) port else 22)
    session.setSocketFactory(WifiBoundSocketFactory(timeoutMs))
    session.setPassword(password)
    if (!hostKeyAlias.isNullOrBlank()) session.setHostKeyAlias(hostKeyAlias)
    session.setConfig("StrictHostKeyChecking", "yes")
    session.allowLegacyRouterOs()
    session.setTimeout(timeoutMs)
    // The deadline is in nanoseconds: the 8000 ms default gives now + 8_000_000_000 ns, and it
    // covers connecting and reading alike.
    val deadline = System.nanoTime() + timeoutMs.toLong() * 1_000_000L
    try {
        session.connect(timeoutMs)
        val channel = session.openChannel("exec") as ChannelExec
        try {
            channel.setCommand(command)
            val out = BoundedSshOutput()
            val err = BoundedSshOutput()
            // stderr is collected in its own buffer while stdout is read from the channel input
            // stream, which is fetched before connect so no early output is lost.
            channel.setErrStream(err)
            val input = channel.inputStream
            channel.connect(timeoutMs)

            val buf = ByteArray(4096)
            // Polls instead of blocking in read. Each pass checks cancellation and the deadline
            // and drains whatever is available. The loop ends once the channel is closed with
            // nothing left to read; otherwise it sleeps 50 ms. Draining after the close keeps
            // trailing output that arrived with it.
            while (true) {
                currentCoroutineContext().ensureActive()
                if (System.nanoTime() >= deadline) {
                    // A timeout does not prove the command failed on the router, so the message
                    // asks the user to check before running it again.
                    throw java.net.SocketTimeoutException(
                        "Délai SSH dépassé. Vérifiez le résultat sur le routeur avant de relancer une commande.",
                    )
                }
                while (input.available() > 0) {
                    currentCoroutineContext().ensureActive()
                    if (System.nanoTime() >= deadline) {
                        throw java.net.SocketTimeoutException("Délai SSH dépassé")
                    }
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                }
                if (channel.isClosed) {
                    if (input.available() <= 0) break
                } else {
                    delay(50)
                }
            }
            channel.disconnect()
            val stdout = out.toString(Charsets.UTF_8.name())
            val stderr = err.toString(Charsets.UTF_8.name())
            val combined = buildString {
                append(stdout)
                // stderr comes after stdout, with a newline only when stdout is non-empty. For
                // example, empty stdout and stderr "err" give "err".
                if (stderr.isNotBlank()) { if (isNotEmpty()) append('\n'); append(stderr) }
            }.ifBlank { "(aucune sortie)" }
            combined
        } finally {
            channel.disconnect()
        }
    } finally {
        session.disconnect()
    }
}

/**
 * Performs the same upload as sshPutBytes, including parent creation, but writes content encoded
 * as UTF-8 and opens its own session with a 12 s default timeout.
 */
suspend fun sshPutFile(
    host: String, port: Int, user: String, password: String,
    remotePath: String, content: String, timeoutMs: Int = 12000, hostKeyAlias: String? = null,
) = withContext(Dispatchers.IO) {
    val jsch = JSch()
    jsch.setHostKeyRepository(PinnedSshHosts)
    val session = jsch.getSession(user, host, if (port > 0) port else 22)
    session.setSocketFactory(WifiBoundSocketFactory(timeoutMs))
    session.setPassword(password)
    if (!hostKeyAlias.isNullOrBlank()) session.setHostKeyAlias(hostKeyAlias)
    session.setConfig("StrictHostKeyChecking", "yes")
    session.allowLegacyRouterOs()
    session.setTimeout(timeoutMs)
    try {
        session.connect(timeoutMs)
        val sftp = (session.openChannel("sftp") as ChannelSftp).also { it.connect(timeoutMs) }
        try {
            val parts = remotePath.split('/').filter { it.isNotBlank() }
            if (parts.size > 1) {
                val dirs = parts.dropLast(1)
                val acc = StringBuilder(if (remotePath.startsWith('/')) "/" else "")
                for (d in dirs) {
                    acc.append(d)
                    val path = acc.toString()
                    if (runCatching { sftp.stat(path) }.isFailure) runCatching { sftp.mkdir(path) }
                    acc.append('/')
                }
            }
            sftp.put(ByteArrayInputStream(content.encodeToByteArray()), remotePath, ChannelSftp.OVERWRITE)
        } finally {
            sftp.disconnect()
        }
    } finally {
        session.disconnect()
    }
}

// Forwards SSH -L en cache : une session par clé, un port local par cible distante ;
// redirige "127.0.0.1:port" -> cible vue depuis le routeur.
suspend fun sshForwardLocal(
    key: String, host: String, port: Int, user: String, password: String,
    targetHost: String, targetPort: Int, hostKeyAlias: String? = null, timeoutMs: Int = 15000,
): Int = withContext(Dispatchers.IO) {
    // The lock serializes lookup and creation, so two callers with the same key cannot open two
    // sessions or bind two ports for one target.
    synchronized(SshForwards) {
        val fwdKey = "$key|$targetHost:$targetPort"
        // reconnexion si la session a été coupée
        var session = SshForwards.sessions[key]?.takeIf { it.isConnected }
        // When the cached session is missing or disconnected, every port recorded under "$key|" is
        // forgotten because those forwards belonged to the dead session. A fresh session is then
        // connected and cached.
        if (session == null) {
            SshForwards.ports.keys.filter { it.startsWith("$key|") }.forEach { SshForwards.ports.remove(it) }
            val jsch = JSch()
            jsch.setHostKeyRepository(PinnedSshHosts)
            val s = jsch.getSession(user, host, if (port > 0) port else 22)
            s.setSocketFactory(WifiBoundSocketFactory(timeoutMs))
            s.setPassword(password)
            if (!hostKeyAlias.isNullOrBlank()) s.setHostKeyAlias(hostKeyAlias)
            s.setConfig("StrictHostKeyChecking", "yes")
            s.allowLegacyRouterOs()
            s.setTimeout(0)                 // le forward doit rester ouvert
            // Keepalives every 20 000 ms let a dropped link show up as disconnected, so a later
            // call can see isConnected false and reconnect.
            s.setServerAliveInterval(20_000)
            s.connect(timeoutMs)
            session = s
            SshForwards.sessions[key] = s
        }
        SshForwards.ports[fwdKey] ?: run {
            val lp = session!!.setPortForwardingL("127.0.0.1", 0, targetHost, targetPort)
            SshForwards.ports[fwdKey] = lp
            lp
        }
    }
}

/**
 * Disconnects every cached session, ignoring errors, and clears both maps, so the next
 * sshForwardLocal call reconnects and rebinds.
 */
fun sshCloseForwards() = synchronized(SshForwards) {
    SshForwards.sessions.values.forEach { runCatching { it.disconnect() } }
    SshForwards.sessions.clear()
    SshForwards.ports.clear()
}

// ── Tolérance des routeurs RouterOS (suites de chiffrement RSA/SHA1 vieillissantes) ──

// Ajoute aux algorithmes proposés (sans doublon) les suites anciennes
// (DH SHA1, ssh-rsa/ssh-dss, CBC, hmac-sha1) encore utilisées par ces routeurs.
fun Session.allowLegacyRouterOs() {
    // Merges extra names into the list for key, taken from the session's value, else JSch's global
    // default, else empty. Existing order is kept and missing names go at the end, so the defaults
    // are still offered first. For example, current "a,b" plus extras "b,c" gives "a,b,c".
    fun add(key: String, vararg extra: String) {
        val current = (getConfig(key) ?: JSch.getConfig(key) ?: "")
            .split(',').filter { it.isNotBlank() }
        val missing = extra.filter { it !in current }
        setConfig(key, (current + missing).joinToString(","))
    }
    add(
        "kex",
        "diffie-hellman-group14-sha1",
        "diffie-hellman-group-exchange-sha1",
        "diffie-hellman-group1-sha1",
    )
    add("server_host_key", "ssh-rsa", "ssh-dss")
    add("cipher.s2c", "aes128-ctr", "aes256-ctr", "aes128-cbc", "aes256-cbc", "3des-cbc")
    add("cipher.c2s", "aes128-ctr", "aes256-ctr", "aes128-cbc", "aes256-cbc", "3des-cbc")
    add("mac.s2c", "hmac-sha1", "hmac-sha2-256")
    add("mac.c2s", "hmac-sha1", "hmac-sha2-256")
}
