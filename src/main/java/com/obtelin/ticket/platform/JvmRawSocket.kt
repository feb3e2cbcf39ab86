/*
 * Adapts a Socket to RawSocket: reads go through a buffered input stream, writes collect in a
 * buffered output stream until flush, and close ignores failures.
 */
package com.obtelin.ticket.platform

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/** Implémentation JVM de [RawSocket] sur une [Socket]. */
internal class JvmRawSocket(private val socket: Socket) : RawSocket {
    // Buffers de 16 Ko, sauf si le flux est déjà bufferisé.
    private val input = socket.getInputStream().let {
        if (it is BufferedInputStream) it else BufferedInputStream(it, 16 * 1024)
    }
    private val output = socket.getOutputStream().let {
        if (it is BufferedOutputStream) it else BufferedOutputStream(it, 16 * 1024)
    }

    override fun readByte(): Int = input.read()

    override fun readFully(buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full; -1 means the peer closed the stream.
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) throw EOFException("Connexion routeur fermee")
            offset += read
        }
    }

    /**
     * Bytes may stay in the buffer until flush is called.
     */
    override fun write(bytes: ByteArray) = output.write(bytes)

    override fun flush() = output.flush()

    override fun close() {
        runCatching { socket.close() }
    }
}
