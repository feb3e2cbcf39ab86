/*
 * Gives JSch plain sockets that connect within the given timeout in milliseconds, and passes
 * through each socket's own streams.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.SocketFactory
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

// Connects via Java Socket then hands raw Socket to JSch.
internal class WifiBoundSocketFactory(private val connectTimeoutMs: Int) : SocketFactory {
    /**
     * A timeout of zero waits without limit. A failed connect throws out of createSocket.
     */
    override fun createSocket(host: String, port: Int): Socket =
        Socket().also { it.connect(InetSocketAddress(host, port), connectTimeoutMs) }
    override fun getInputStream(socket: Socket): InputStream = socket.getInputStream()
    override fun getOutputStream(socket: Socket): OutputStream = socket.getOutputStream()
}
