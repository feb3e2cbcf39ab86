/*
 * Stand-in for the maker's cloud and VPS services as a whole, over HTTP on 127.0.0.1 (JDK
 * HttpServer): the cloud API at the root (CloudApi.kt), the VPS API under /vps (VpsApi.kt), both on
 * one in-memory CloudStore seeded from JSON. In-process for tests, or as its own program through
 * Main.kt. The app's settings point at it: cloudBaseUrl = [cloudUrl], vpsApiBaseUrl = [vpsUrl].
 */
package com.obtelin.stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import java.net.InetAddress
import java.net.InetSocketAddress

internal val wire = Json { ignoreUnknownKeys = true; encodeDefaults = true }

internal fun HttpExchange.bearer(): String? =
    requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

internal inline fun <reified T> HttpExchange.body(): T =
    runCatching { wire.decodeFromString<T>(requestBody.readBytes().decodeToString()) }
        .getOrElse { throw StubError(400, "Requête invalide") }

internal inline fun <reified T> HttpExchange.reply(status: Int, value: T) {
    val bytes = wire.encodeToString(value).encodeToByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

class CloudStub(seedJson: String) : AutoCloseable {
    val store = CloudStore(seedJson)
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val cloudUrl: String get() = "http://127.0.0.1:$port"
    val vpsUrl: String get() = "$cloudUrl/vps"

    /** Binds 127.0.0.1 only; port 0 takes a free one. */
    fun start(port: Int = 0): CloudStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50).apply {
            val cloud = CloudApi(store)
            val vps = VpsApi(store)
            createContext("/") { ex -> ex.use { cloud.handle(it) } }
            createContext("/vps") { ex -> ex.use { vps.handle(it, it.requestURI.path.removePrefix("/vps")) } }
            start()
        }
        return this
    }

    override fun close() { server?.stop(0) }
}
