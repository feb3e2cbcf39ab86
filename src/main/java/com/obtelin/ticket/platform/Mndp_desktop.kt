/*
 * Finds gateway addresses and nearby devices on the desktop platform. Gateways come from the route
 * command's default-route rows, followed by a .1 guess for each local subnet. Device discovery
 * broadcasts a small probe from a wildcard socket and from one socket per IPv4 interface, then
 * polls every socket until the deadline. Replies are parsed by parseMndp and merged by key. All
 * network work runs on the IO dispatcher.
 */
package com.obtelin.ticket.platform

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.text.Regex
import kotlin.text.RegexOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MNDP_PORT = 5678

/** Gateway IPs from the default route plus ".1" of each local subnet, order preserved, no duplicates. */
fun localGatewayIps(): List<String> {
    val out = LinkedHashSet<String>()
    // Any failure running or reading the route command just leaves the set without route gateways,
    // so only the subnet guesses are returned.
    runCatching {
        val proc = ProcessBuilder("route", "print", "0.0.0.0")
            .redirectErrorStream(true).start()
        val text = proc.inputStream.reader().readText()
        // All output is read before waiting, so the process cannot stall on a full pipe.
        proc.waitFor()
        Regex("""^\s*0\.0\.0\.0\s+0\.0\.0\.0\s+(\d+\.\d+\.\d+\.\d+)""", RegexOption.MULTILINE)
            .findAll(text)
            .map { it.groupValues[1] }
            .filter { isPrivateHost(it) }
            .forEach { out.add(it) }
    }
    localSubnetPrefixes().forEach { out.add("$it.1") } // fallback guesses
    return out.toList()
}

suspend fun probePort(host: String, port: Int, timeoutMs: Int): Boolean =
    withContext(Dispatchers.IO) {
        runCatching {
            java.net.Socket().use { s ->
                s.connect(java.net.InetSocketAddress(host, port), timeoutMs)
            }
            // Reached only when connect succeeds within timeoutMs; a refusal, timeout or bad host
            // gives false.
            true
        }.getOrDefault(false)
    }

/**
 * Without a [target] the probe is broadcast on every IPv4 interface; with one it goes to
 * [target]:[port] only.
 */
suspend fun discoverMndp(timeoutMs: Int, target: String? = null, port: Int = MNDP_PORT): List<MndpDevice> =
    withContext(Dispatchers.IO) {
        val found = LinkedHashMap<String, MndpDevice>()
        val sockets = mutableListOf<java.net.DatagramSocket>()
        try {
            val probe = byteArrayOf(0, 0, 0, 0)
            val targets = LinkedHashSet<java.net.InetAddress>()
            if (target != null) {
                // A set target gets the probe alone, from an ephemeral port that hears the reply.
                targets.add(java.net.InetAddress.getByName(target))
                sockets.add(java.net.DatagramSocket().apply { soTimeout = 60 })
            } else {
                // 1. Wildcard listener on the MNDP port.
                runCatching {
                    val w = java.net.DatagramSocket(null).apply {
                        reuseAddress = true
                        broadcast = true
                        // reuseAddress is set before bind so the port can be shared with other
                        // listeners.
                        bind(java.net.InetSocketAddress(MNDP_PORT))
                        // The short receive timeout stops one quiet socket from blocking the polling
                        // loop.
                        soTimeout = 60
                    }
                    sockets.add(w)
                }
                // 2. Per-interface bound sockets for directed subnet broadcast.
                runCatching {
                    targets.add(java.net.InetAddress.getByName("255.255.255.255"))
                }
                runCatching {
                    java.net.NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                        .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                        .flatMap { it.interfaceAddresses }
                        .filter { it.address is java.net.Inet4Address }
                        .forEach { ia ->
                            ia.broadcast?.let { targets.add(it) }
                            runCatching {
                                val s = java.net.DatagramSocket(null).apply {
                                    reuseAddress = true
                                    broadcast = true
                                    // Port 0 picks an ephemeral port on this interface's address, so
                                    // probes sent from it leave through that interface.
                                    bind(java.net.InetSocketAddress(ia.address, 0))
                                    soTimeout = 60
                                }
                                sockets.add(s)
                            }
                        }
                }
            }
            fun ask() {
                for (s in sockets) for (t in targets) {
                    runCatching {
                        s.send(java.net.DatagramPacket(probe, probe.size, t, port))
                    }
                }
            }
            ask()
            val deadline = System.currentTimeMillis() + timeoutMs
            var reAsked = false
            val buf = ByteArray(2048)
            while (System.currentTimeMillis() < deadline && sockets.isNotEmpty()) {
                // Sends the probe once more after half the timeout; with timeoutMs 2000 that
                // happens about 1000 ms after the first send.
                if (!reAsked && System.currentTimeMillis() > deadline - timeoutMs / 2) {
                    reAsked = true
                    ask()
                }
                // Each pass can wait up to 60 ms per socket, so the loop may end slightly after
                // the deadline.
                for (s in sockets) {
                    val p = java.net.DatagramPacket(buf, buf.size)
                    runCatching { s.receive(p) }.onSuccess {
                        // Drops packets of four bytes or less, including this code's own probe
                        // when the wildcard socket hears its broadcast.
                        if (p.length > 4) {
                            val d = com.obtelin.ticket.platform.parseMndp(
                                p.data, p.length, p.address?.hostAddress.orEmpty(),
                            )
                            if (d != null) {
                                // A device is keyed by its MAC, else its IP, else its identity. A
                                // later reply with the same key replaces the stored device but
                                // keeps its original position.
                                val key = when {
                                    d.mac.isNotBlank() -> d.mac
                                    d.ip.isNotBlank() -> d.ip
                                    else -> d.identity
                                }
                                if (key.isNotBlank()) found[key] = d
                            }
                        }
                    }
                }
            }
        } catch (_: Throwable) {
        } finally {
            sockets.forEach { runCatching { it.close() } }
        }
        found.values.toList()
    }
