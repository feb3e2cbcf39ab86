/*
 * Stand-in for a MikroTik router's REST API (the "www" service under /rest): HTTP Basic auth,
 * GET /rest/<menu>[/<id>] (query parameters filter), PUT /rest/<menu> (add), PATCH and DELETE
 * /rest/<menu>/<id>, POST /rest/<menu>/<command> with a JSON body of arguments (`.proplist`,
 * `.query` for print). Values are JSON strings, as a router answers.
 */
package com.obtelin.stubs.router

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

/**
 * Serves plain HTTP on the loopback address. Basic auth is checked only against the store's one
 * user and password.
 */
class RestServer(private val store: RouterStore, port: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
    val port: Int get() = server.address.port

    init {
        server.createContext("/rest") { ex -> ex.use { handle(it) } }
        server.start()
    }

    private fun json(rows: List<Map<String, String>>) = JsonArray(rows.map(::json))
    private fun json(row: Map<String, String>) = JsonObject(row.mapValues { JsonPrimitive(it.value) })

    private fun answer(ex: HttpExchange, code: Int, body: JsonElement?) {
        val bytes = body?.toString()?.encodeToByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun fail(ex: HttpExchange, code: Int, message: String, detail: String? = null) =
        answer(ex, code, buildJsonObject { put("error", code); put("message", message); detail?.let { put("detail", it) } })

    private fun handle(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { runCatching { Base64.getDecoder().decode(it).decodeToString() }.getOrNull() }
        if (auth != "${store.user}:${store.password}") {
            ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"router\"")
            return fail(ex, 401, "Unauthorized")
        }
        val path = ex.requestURI.path.removePrefix("/rest").trimEnd('/')
        val menu = path.substringBeforeLast('/')
        val item = path.substringAfterLast('/')
        val body = ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }
            ?.let { Json.parseToJsonElement(it).jsonObject }.orEmpty()
        // Values may come as strings, numbers or booleans; .proplist and .query also as arrays.
        fun text(e: JsonElement) = (e as? JsonArray)?.joinToString(",") { it.jsonPrimitive.content } ?: e.jsonPrimitive.content
        val args = body.filterKeys { it != ".query" }.mapValues { text(it.value) }
        try {
            when (ex.requestMethod) {
                "GET" -> {
                    val params = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                        .map { URLDecoder.decode(it, Charsets.UTF_8) }
                    // Only an id beginning with `*` is looked up as an item. RouterOS also accepts
                    // a name such as `ether1` in the path, but here that name is taken as part of
                    // the menu and run as a print.
                    if (item.startsWith("*")) {
                        val row = store.rows(menu).firstOrNull { it[".id"] == item } ?: return fail(ex, 404, "Not Found", "no such item")
                        answer(ex, 200, json(row))
                    } else {
                        val proplist = params.firstOrNull { it.startsWith(".proplist=") }?.let { mapOf(".proplist" to it.substringAfter('=')) }
                        answer(ex, 200, json(store.command("$path/print", proplist.orEmpty(), params.filter { !it.startsWith(".proplist=") }).rows))
                    }
                }
                "PUT" -> {
                    val newId = store.command("$path/add", args).ret
                    answer(ex, 201, json(store.rows(path).first { it[".id"] == newId }))
                }
                "PATCH" -> {
                    store.command("$menu/set", args + (".id" to item))
                    answer(ex, 200, json(store.rows(menu).first { it[".id"] == item || it["name"] == item }))
                }
                "DELETE" -> {
                    store.command("$menu/remove", mapOf(".id" to item))
                    answer(ex, 204, null)
                }
                "POST" -> {
                    val queries = (body[".query"] as? JsonArray)?.map { it.jsonPrimitive.content.removePrefix("?") }.orEmpty()
                    val reply = store.command(path, args, queries)
                    answer(ex, 200, when {
                        reply.ret != null -> buildJsonObject { put("ret", reply.ret) }
                        else -> json(reply.rows)
                    })
                }
                else -> fail(ex, 400, "Bad Request", "unknown method")
            }
        } catch (trap: Trap) {
            fail(ex, 400, "Bad Request", trap.message)
        }
    }

    override fun close() = server.stop(0)
}
