/*
 * Stand-in for a MikroTik router's binary API service (the "api" service, port 8728): sentences of
 * length-prefixed words ended by an empty word, `/login` with name and password, then commands run
 * on the RouterStore, answered with `!re` / `!trap` / `!done`, each carrying the request's `.tag`.
 */
package com.obtelin.stubs.router

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Listens on the loopback address only. Each connection gets its own thread, which answers every
 * sentence in full before reading the next. Unlike a router, no command stays open to stream
 * replies (such as a listen) while other tagged commands run on the same connection.
 */
class ApiServer(private val store: RouterStore, port: Int) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    init {
        thread(isDaemon = true, name = "router-api") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                open += socket
                thread(isDaemon = true) { socket.use { serve(it) }; open -= socket }
            }
        }
    }

    private fun serve(socket: Socket) = runCatching {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = BufferedOutputStream(socket.getOutputStream())
        var loggedIn = false
        while (true) {
            val words = readSentence(input) ?: return@runCatching
            if (words.isEmpty()) continue
            val tag = words.firstOrNull { it.startsWith(".tag=") }
            val args = LinkedHashMap<String, String>()
            words.drop(1).filter { it.startsWith("=") }.forEach { w ->
                val body = w.substring(1)
                args[body.substringBefore('=')] = if ('=' in body) body.substringAfter('=') else ""
            }
            val queries = words.drop(1).filter { it.startsWith("?") }.map { it.substring(1) }
            fun send(vararg reply: String) = writeSentence(out, reply.toList() + listOfNotNull(tag))
            try {
                val reply = when {
                    words[0] == "/login" -> {
                        if (args["name"] != store.user || args["password"] != store.password) {
                            throw Trap("invalid user name or password (6)")
                        }
                        loggedIn = true
                        Reply()
                    }
                    !loggedIn -> throw Trap("not logged in")
                    else -> store.command(words[0], args, queries)
                }
                reply.rows.forEach { row -> send("!re", *row.map { (k, v) -> "=$k=$v" }.toTypedArray()) }
                if (reply.ret != null) send("!done", "=ret=${reply.ret}") else send("!done")
            } catch (trap: Trap) {
                send("!trap", "=message=${trap.message}")
                send("!done")
            }
            out.flush()
        }
    }

    private fun readSentence(input: DataInputStream): List<String>? {
        val words = mutableListOf<String>()
        while (true) {
            val first = input.read()
            if (first < 0) return null
            val len = when {
                first and 0x80 == 0 -> first
                first and 0xC0 == 0x80 -> ((first and 0x3F) shl 8) or input.readUnsignedByte()
                first and 0xE0 == 0xC0 -> ((first and 0x1F) shl 16) or (input.readUnsignedShort())
                first and 0xF0 == 0xE0 -> ((first and 0x0F) shl 24) or (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
                else -> input.readInt()
            }
            if (len == 0) return words
            words += ByteArray(len).also { input.readFully(it) }.decodeToString()
        }
    }

    private fun writeSentence(out: OutputStream, words: List<String>) {
        for (w in words) {
            val b = w.encodeToByteArray()
            val n = b.size
            out.write(when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x4000 -> byteArrayOf((n shr 8 or 0x80).toByte(), n.toByte())
                n < 0x200000 -> byteArrayOf((n shr 16 or 0xC0).toByte(), (n shr 8).toByte(), n.toByte())
                n < 0x10000000 -> byteArrayOf((n shr 24 or 0xE0).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
                else -> byteArrayOf(0xF0.toByte(), (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
            })
            out.write(b)
        }
        out.write(0)
    }

    override fun close() {
        server.close()
        open.forEach { runCatching { it.close() } }
    }
}
