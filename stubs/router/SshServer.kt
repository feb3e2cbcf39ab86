/*
 * Stand-in for a MikroTik router's SSH service (Apache MINA SSHD): password login with the seeded
 * user, SFTP on a temp folder of its own, local port forwarding to this machine only, and `exec` of
 * RouterOS console lines run on the RouterStore (`/ip hotspot user print`, `… add name=x`,
 * `… set [find name=x] disabled=yes`, `… remove numbers=*1`, `/import file-name=f.rsc`). Other
 * lines (scripting, `:log`, `:do …`) answer nothing.
 */
package com.obtelin.stubs.router

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.util.net.SshdSocketAddress
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.command.AbstractCommandSupport
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.forward.ForwardingFilter
import org.apache.sshd.server.forward.RejectAllForwardingFilter
import org.apache.sshd.server.forward.TcpForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class RouterSsh(private val store: RouterStore, port: Int) : AutoCloseable {
    /** The router's file system as SFTP sees it; `/import` reads its files from here. */
    val root: Path = Files.createTempDirectory("router-stub-files")
    private val sshd = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        // One host key kept in the temp dir, so a router pinned once stays the same across restarts.
        keyPairProvider = SimpleGeneratorHostKeyProvider(Paths.get(System.getProperty("java.io.tmpdir"), "router-stub-hostkey.ser"))
        passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == store.user && p == store.password }
        fileSystemFactory = VirtualFileSystemFactory(root)
        subsystemFactories = listOf(SftpSubsystemFactory())
        forwardingFilter = ForwardingFilter.asForwardingFilter(RejectAllForwardingFilter.INSTANCE, RejectAllForwardingFilter.INSTANCE,
            object : TcpForwardingFilter {
                override fun canListen(address: SshdSocketAddress, session: Session) = false
                override fun canConnect(type: TcpForwardingFilter.Type, address: SshdSocketAddress, session: Session) =
                    type == TcpForwardingFilter.Type.Direct && address.hostName.let { it == "localhost" || it == "::1" || it.startsWith("127.") }
            })
        commandFactory = CommandFactory { _, line ->
            object : AbstractCommandSupport(line, null) {
                override fun run() {
                    outputStream.write(runLines(line).encodeToByteArray())
                    outputStream.flush()
                    onExit(0)
                }
            }
        }
        start()
    }
    val port: Int get() = sshd.port

    /**
     * Runs console lines in order; a line naming only a menu (`/ip hotspot user`) sets the menu for
     * the next ones. An error is printed, or with [strict] (an import) stops the run.
     */
    private fun runLines(text: String, strict: Boolean = false): String {
        var menu = ""
        return text.replace(Regex("""\\\r?\n\s*"""), "").lines().joinToString("") { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line[0] == '#' || line[0] == ':') return@joinToString ""
            try {
                val tokens = tokenize(line)
                // The menu words and the command: up to the first verb (`print`, `add`, …), else all plain words.
                val plain = tokens.takeWhile { t -> '=' !in t && (t[0].isLetter() || t[0] == '/') }
                val words = plain.indexOfFirst { it.substringAfterLast('/') in VERBS }.let { v -> if (v >= 0) plain.take(v + 1) else plain }
                val segments = words.flatMap { it.split('/') }.filter { it.isNotEmpty() }
                val path = (if (line.startsWith("/")) "" else menu) + segments.joinToString("/", "/")
                val rest = tokens.drop(words.size)
                when {
                    segments.lastOrNull() !in VERBS && rest.isEmpty() && path != "/import" -> { menu = path; "" }
                    else -> run(path, rest)
                }
            } catch (trap: Trap) {
                if (strict) throw trap
                "${trap.message}\n"
            }
        }
    }

    private fun run(path: String, tokens: List<String>): String {
        val args = LinkedHashMap<String, String>()
        val positional = mutableListOf<String>()
        for (t in tokens) when {
            '=' in t && t[0] != '[' -> args[t.substringBefore('=')] = find(path, unquote(t.substringAfter('=')))
            else -> positional += find(path, unquote(t))
        }
        if (path == "/import") {
            val file = args["file-name"] ?: positional.firstOrNull() ?: throw Trap("expected file-name")
            runLines(Files.readString(root.resolve(file.trimStart('/'))), strict = true)
            return "\nScript file loaded and executed successfully\n"
        }
        if (path.endsWith("/print")) { // flags such as `detail` or `where` are left aside
            return store.command(path, emptyMap(), args.map { (k, v) -> "$k=$v" }).rows.withIndex().joinToString("") { (i, row) ->
                "%2d ".format(i) + row.entries.joinToString(" ") { (k, v) -> "$k=" + if (v.isEmpty() || ' ' in v) "\"$v\"" else v } + "\n"
            }
        }
        if (positional.isNotEmpty() && "numbers" !in args) args["numbers"] = positional.joinToString(",")
        val reply = store.command(path, args)
        return reply.rows.joinToString("") { row -> row.entries.joinToString(" ") { (k, v) -> "$k=$v" } + "\n" } +
            (reply.ret?.takeIf { path.endsWith("/get") }?.let { "$it\n" } ?: "")
    }

    /** `[find name=x]` (also `[find where …]`, `[/ip hotspot user find …]`) becomes the matching ids. */
    private fun find(path: String, value: String): String {
        if (!value.startsWith("[") || !value.endsWith("]")) return value
        val inner = tokenize(value.substring(1, value.length - 1))
        val menu = inner.takeWhile { it != "find" }.flatMap { it.split('/') }.filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }?.joinToString("/", "/") ?: path.substringBeforeLast('/')
        val queries = inner.dropWhile { it != "find" }.filter { '=' in it }.map { it.substringBefore('=') + "=" + unquote(it.substringAfter('=')) }
        return store.command("$menu/print", emptyMap(), queries).rows.joinToString(",") { it[".id"].orEmpty() }
    }

    /** Splits on blanks, keeping "quoted strings" and [bracket groups] whole. */
    private fun tokenize(line: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\\' && i + 1 < line.length -> { cur.append(c).append(line[i + 1]); i++ }
                c == '"' -> { quoted = !quoted; cur.append(c) }
                !quoted && c == '[' -> { depth++; cur.append(c) }
                !quoted && c == ']' -> { depth--; cur.append(c) }
                !quoted && depth == 0 && c.isWhitespace() -> if (cur.isNotEmpty()) { out += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    private fun unquote(v: String) =
        if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) v.substring(1, v.length - 1).replace(Regex("""\\(.)"""), "$1") else v

    override fun close() {
        sshd.stop(true)
        root.toFile().deleteRecursively()
    }

    private companion object {
        val VERBS = setOf("print", "add", "set", "remove", "get", "run")
    }
}
