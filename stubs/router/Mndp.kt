/*
 * Stand-in for a MikroTik router's neighbour discovery (MNDP, UDP 5678): any packet on its port is
 * answered to the sender with a 4-byte header and TLVs (type and length on 2 bytes, big-endian):
 * 1 MAC, 5 identity, 7 version, 8 platform, 12 board, 16 interface, 17 IPv4 127.0.0.1.
 */
package com.obtelin.stubs.router

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class MndpResponder(private val store: RouterStore, port: Int) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "router-mndp") {
            val buf = ByteArray(1500)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                if (runCatching { socket.receive(p) }.isFailure) break
                val reply = reply()
                runCatching { socket.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
            }
        }
    }

    private fun reply(): ByteArray {
        val ether = store.rows("/interface").firstOrNull { it["type"] == "ether" }.orEmpty()
        val resource = store.rows("/system/resource").firstOrNull().orEmpty()
        val mac = ether["mac-address"].orEmpty().split(':').filter { it.isNotEmpty() }
            .map { it.toInt(16).toByte() }.toByteArray()
        val out = ByteArrayOutputStream().apply { write(ByteArray(4)) }
        fun tlv(type: Int, v: ByteArray) = out.write(byteArrayOf(0, type.toByte(), (v.size shr 8).toByte(), v.size.toByte()) + v)
        tlv(1, mac)
        tlv(5, store.rows("/system/identity").firstOrNull()?.get("name").orEmpty().encodeToByteArray())
        tlv(7, resource["version"].orEmpty().encodeToByteArray())
        tlv(8, "MikroTik".encodeToByteArray())
        tlv(12, resource["board-name"].orEmpty().encodeToByteArray())
        tlv(16, ether["name"].orEmpty().encodeToByteArray())
        tlv(17, byteArrayOf(127, 0, 0, 1))
        return out.toByteArray()
    }

    override fun close() = socket.close()
}
