/*
 * Stand-in for a MikroTik router's configuration: its menus as in-memory tables, seeded from JSON,
 * and the commands run on them (print, add, set, remove, get, script run; ping, fetch and monitors
 * answer from seed tables). Shared by the API, REST and SSH stand-ins. Nothing leaves the machine.
 */
package com.obtelin.stubs.router

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** A refused command: the API answers `!trap =message=…`, REST a 400 with the message as detail. */
class Trap(message: String) : Exception(message)

/** The answer of one command: rows (`!re`) and/or a `ret` value. */
class Reply(val rows: List<Map<String, String>> = emptyList(), val ret: String? = null)

class RouterStore(seedJson: String) {
    private val seed = Json.parseToJsonElement(seedJson).jsonObject
    val user = seed["user"]?.jsonPrimitive?.content ?: "admin"
    val password = seed["password"]?.jsonPrimitive?.content ?: ""
    private val tables = HashMap<String, MutableList<MutableMap<String, String>>>()
    private val counters = HashMap<String, Int>()

    init {
        seed["tables"]?.jsonObject?.forEach { (path, rows) ->
            (rows as JsonArray).forEach { row -> add(path, row.jsonObject.mapValues { (it.value as JsonPrimitive).content }) }
        }
    }

    private fun table(path: String) = tables.getOrPut(path.trimEnd('/')) { mutableListOf() }

    @Synchronized fun rows(path: String): List<Map<String, String>> = table(path).map { LinkedHashMap(it) }

    /** Adds a row and returns its ".id" ("*1", "*2", … per table); a given ".id" is kept. */
    @Synchronized fun add(path: String, row: Map<String, String>): String {
        val key = path.trimEnd('/')
        val given = row[".id"]?.removePrefix("*")?.toIntOrNull(16)
        val n = given ?: ((counters[key] ?: 0) + 1)
        counters[key] = maxOf(n, counters[key] ?: 0)
        val id = "*" + n.toString(16).uppercase()
        table(key) += linkedMapOf(".id" to id).apply { putAll(norm(row - ".id")) }
        return id
    }

    /** A router prints booleans as true/false, whatever yes/no was written. */
    private fun norm(fields: Map<String, String>) = fields.mapValues { (_, v) ->
        when (v) { "yes" -> "true"; "no" -> "false"; else -> v }
    }

    /** Finds a row by ".id", by name, or by its position in the table. */
    private fun find(menu: String, token: String): MutableMap<String, String> {
        val t = table(menu)
        return t.firstOrNull { it[".id"] == token } ?: t.firstOrNull { it["name"] == token }
            ?: token.toIntOrNull()?.let { t.getOrNull(it) } ?: throw Trap("no such item")
    }

    private fun targets(menu: String, args: Map<String, String>) =
        (args[".id"] ?: args["numbers"] ?: args["number"])?.split(',')?.filter { it.isNotBlank() }?.map { find(menu, it.trim()) }

    /**
     * Runs [path] (a menu plus a command, e.g. "/ip/hotspot/user/print") with its `=name=value`
     * arguments and `name=value` [queries] (all must match). Other commands answer nothing.
     */
    @Synchronized fun command(path: String, args: Map<String, String>, queries: List<String> = emptyList()): Reply {
        val menu = path.substringBeforeLast('/')
        fun seeded(key: String?) = table(path).filter { key == null || it["name"] == key || it["interface"] == key }
            .ifEmpty { table(path).take(1) }.map { it - ".id" }
        return when (path) {
            "/ping" -> Reply(table(path).take(args["count"]?.toIntOrNull() ?: Int.MAX_VALUE)
                .map { it - ".id" + ("host" to (args["address"] ?: it["host"].orEmpty())) })
            "/tool/fetch" -> Reply(seeded(null))
            "/interface/monitor-traffic", "/interface/ethernet/monitor" -> Reply(seeded(args["interface"] ?: args["numbers"]))
            "/system/script/run" -> {
                val script = targets(menu, args)?.firstOrNull() ?: throw Trap("no such item")
                runScript(script["source"].orEmpty())
                Reply()
            }
            else -> when (path.substringAfterLast('/')) {
                "print" -> {
                    val props = args[".proplist"]?.split(',')
                    Reply(table(menu).filter { row -> queries.all { q -> row[q.substringBefore('=')] == q.substringAfter('=') } }
                        .map { row -> props?.mapNotNull { p -> row[p]?.let { p to it } }?.toMap() ?: LinkedHashMap(row) })
                }
                "add" -> Reply(ret = add(menu, args))
                "set" -> {
                    val fields = norm(args - setOf(".id", "numbers"))
                    (targets(menu, args) ?: listOf(table(menu).firstOrNull() ?: find(menu, add(menu, emptyMap()))))
                        .forEach { it.putAll(fields) }
                    Reply()
                }
                "remove" -> { targets(menu, args)?.let { rows -> table(menu).removeAll { r -> rows.any { it === r } } }; Reply() }
                "get" -> Reply(ret = ((targets(menu, args) ?: table(menu)).firstOrNull() ?: throw Trap("no such item"))[args["value-name"]].orEmpty())
                else -> Reply()
            }
        }
    }

    /** Appends the script's `:log info|warning|error "…"` messages to /log. */
    private fun runScript(source: String) {
        val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        Regex(""":log\s+(info|warning|error)\s+"((?:[^"\\]|\\.)*)"""").findAll(source).forEach {
            add("/log", mapOf("time" to time, "topics" to "script,${it.groupValues[1]}",
                "message" to it.groupValues[2].replace(Regex("""\\(.)"""), "$1")))
        }
    }
}
