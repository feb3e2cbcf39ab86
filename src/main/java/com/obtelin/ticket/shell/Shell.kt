/*
 * The command shell of the desktop start: one command a line, `group verb name=value …`, the result
 * printed as text, `error: <message>` on a failure, after which the shell goes on.
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.prefs.AppPreferences
import kotlinx.coroutines.runBlocking
import java.io.BufferedReader
import java.io.PrintStream

/** One shell command; [run] gets the `name=value` arguments and returns the text to print. */
class Command(val group: String, val verb: String, val help: String, val run: suspend (Args) -> Any?)

/** The `name=value` arguments of a command line. */
class Args(private val values: Map<String, String>) {
    fun opt(name: String): String? = values[name]
    fun req(name: String): String = values[name] ?: throw IllegalArgumentException("missing argument $name=")
    fun int(name: String, default: Int): Int = opt(name)?.let { it.toIntOrNull() ?: throw IllegalArgumentException("$name: not a number") } ?: default
    fun bool(name: String, default: Boolean): Boolean = opt(name)?.let { it.lowercase().toBooleanStrictOrNull() ?: throw IllegalArgumentException("$name: not true or false") } ?: default
    fun list(name: String): List<String> = opt(name)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    val all: Map<String, String> get() = values
}

class Shell(commands: List<Command>, private val prefs: AppPreferences) {
    private val byName = commands.associateBy { "${it.group} ${it.verb}" }

    fun help(): String = byName.values.joinToString("\n") { "${it.group} ${it.verb}  ${it.help}" } +
        "\nhelp  lists every command\nquit  ends the shell"

    /** Runs one line and returns what to print; a failure gives `error: <message>`. */
    fun execute(line: String): String {
        val words = tokenize(line)
        if (words.isEmpty()) return ""
        if (words[0] == "help") return help()
        val cmd = byName["${words[0]} ${words.getOrNull(1)}"] ?: return "error: unknown command '${words.take(2).joinToString(" ")}' (help lists all)"
        return try {
            val args = words.drop(2).associate { w ->
                val i = w.indexOf('=')
                require(i > 0) { "argument '$w' is not name=value" }
                w.substring(0, i) to w.substring(i + 1)
            }
            render(runBlocking { cmd.run(Args(args)) })
        } catch (e: Throwable) {
            "error: ${e.message ?: e::class.simpleName}"
        }
    }

    /** Asks the app PIN first when one is set, then runs lines until `quit` or end of input. */
    fun run(input: BufferedReader, out: PrintStream) {
        if (prefs.hasPin) {
            while (true) {
                out.println("PIN:")
                val pin = input.readLine() ?: return
                if (prefs.checkPin(pin.trim())) break
                out.println("error: wrong PIN")
            }
        }
        while (true) {
            out.print("> ")
            out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line == "quit") break
            val result = execute(line)
            if (result.isNotEmpty()) out.println(result)
        }
    }

    private fun render(value: Any?): String = when (value) {
        null, Unit -> "ok"
        is Result<*> -> render(value.getOrThrow())
        is Collection<*> -> if (value.isEmpty()) "(none)" else value.joinToString("\n") { render(it) }
        is Map<*, *> -> if (value.isEmpty()) "(none)" else value.entries.joinToString("\n") { "${it.key}=${it.value?.let(::render).orEmpty()}" }
        is Pair<*, *> -> "${render(value.first)} ${render(value.second)}"
        else -> value.toString()
    }

    private fun tokenize(line: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var any = false
        for (c in line) {
            when {
                c == '"' -> { quoted = !quoted; any = true }
                c.isWhitespace() && !quoted -> { if (any) out += cur.toString(); cur.clear(); any = false }
                else -> { cur.append(c); any = true }
            }
        }
        if (any) out += cur.toString()
        return out
    }
}
