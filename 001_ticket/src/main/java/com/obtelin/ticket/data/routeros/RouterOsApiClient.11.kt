/*
 * Speaks the RouterOS API sentence protocol over a raw socket. A Session writes one command
 * sentence, then reads reply sentences until "!done", collecting "!re" rows as attribute maps and
 * turning "!trap" or "!fatal" into exceptions. Login runs first on a session. Every later private
 * helper builds a word list of the command path, "=key=value" attributes and "?key=value" queries,
 * and hands it to talk on the session passed in, so replies always follow the sentence just
 * written.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.platform.RawSocket

@OptIn(kotlin.ExperimentalUnsignedTypes::class)
class RouterOsApiClient(
    private val socketFactory: RawSocketFactory = RawSocketFactory(),
) : MikrotikClient {

    private companion object

    class Session(private val socket: RawSocket) {
        val operationSafety = RouterOperationSafety()

        /**
         * A trap only records its message, and reading goes on to the closing "!done" before
         * throwing, so no reply is left unread on the socket.
         */
        fun login(user: String, password: String) {
            writeSentence(listOf("/login", "=name=$user", "=password=$password"))
            var trap: String? = null
            while (true) {
                val s = readSentence()
                // Empty sentences carry no reply word and are skipped.
                if (s.isEmpty()) continue
                when (s[0]) {
                    "!done" -> {
                        val ret = parseAttrs(s.drop(1))["ret"]
                        // A 32-character "ret" is treated as the older challenge-style login reply
                        // and rejected rather than answered.
                        if (ret != null && ret.length == 32) throw RuntimeException("Routeur en mode login historique (pre-6.43) non pris en charge.")
                        if (trap != null) throw RuntimeException("Identifiants refuses: $trap")
                        return
                    }
                    "!trap" -> trap = parseAttrs(s.drop(1))["message"]
                    "!fatal" -> throw RuntimeException("Login refuse (fatal).")
                }
            }
        }

        fun readIdentity(): RouterIdentity {
            val replies = readBatch(
                listOf(
                    listOf("/system/resource/print", "=.proplist=version,board-name"),
                    listOf("/system/identity/print", "=.proplist=name"),
                    listOf("/system/routerboard/print", "=.proplist=serial-number"),
                    listOf("/system/license/print", "=.proplist=system-id"),
                )
            )
            // Resource and identity failures abort through getOrThrow. A reply with no rows
            // becomes an empty map, so name falls back to "MikroTik" and version to "unknown".
            val res = replies[0].getOrThrow().firstOrNull().orEmpty()
            val id = replies[1].getOrThrow().firstOrNull().orEmpty()
            // Routerboard and license failures fall back to empty values.
            val rb = replies[2].getOrDefault(emptyList()).firstOrNull().orEmpty()
            val lic = replies[3].getOrDefault(emptyList()).firstOrNull().orEmpty()
            return RouterIdentity(
                name = id["name"] ?: "MikroTik",
                version = res["version"] ?: "unknown",
                boardName = res["board-name"],
                serialNumber = rb["serial-number"].orEmpty().trim(),
                systemId = lic["system-id"].orEmpty().trim(),
            )
        }

        /**
         * A trap does not stop reading. The loop still consumes "!done" before throwing, and a
         * later trap replaces an earlier one. Reply words other than the four handled, such as
         * "!empty", are ignored.
         */
        fun talk(words: List<String>): List<Map<String, String>> {
            writeSentence(words)
            val rows = mutableListOf<Map<String, String>>()
            var trap: String? = null
            while (true) {
                val s = readSentence()
                if (s.isEmpty()) continue
                when (s[0]) {
                    "!re" -> rows += parseAttrs(s.drop(1))
                    "!done" -> if (trap != null) throw RouterOsTrapException(trap) else return rows
                    "!trap" -> trap = parseAttrs(s.drop(1))["message"] ?: "erreur RouterOS"
                    "!fatal" -> throw RouterOsTrapException("RouterOS fatal: ${s.drop(1).joinToString(" ")}")
                }
            }
        }

        /**
         * This returns on "!done" without keeping any rows. A trap throws at once, without reading
         * on to "!done". Any other failure after the sentence is written, such as a dropped
         * connection, counts as success.
         */
        fun talkDetached(words: List<String>) {
            writeSentence(words)
            try {
                while (true) {
                    val s = readSentence()
                    if (s.isEmpty()) continue
                    when (s[0]) {
                        "!re" -> continue
                        "!done" -> return
                        "!trap" -> throw RouterOsTrapException(parseAttrs(s.drop(1))["message"] ?: "erreur RouterOS")
                        "!fatal" -> throw RouterOsTrapException("RouterOS fatal: ${s.drop(1).joinToString(" ")}")
                    }
                }
            } catch (error: RouterOsTrapException) {
                // The trap is rethrown so that the catch-all below cannot swallow it.
                throw error
            } catch (error: Throwable) {
                // Any other read failure after sending is ignored.
                return
            }
        }
    }

    private fun saveUserProfileSession(profile: HotspotUserProfile, s: Session) {
        val params = hotspotUserProfileFields(profile).map { (k, v) -> "=$k=$v" }
        // A blank id means the profile is new and goes through add. Otherwise the same fields are
        // applied through set to that ".id".
        if (profile.id.isBlank()) {
            s.talk(listOf("/ip/hotspot/user/profile/add") + params)
        } else {
            s.talk(listOf("/ip/hotspot/user/profile/set", "=.id=${profile.id}") + params)
        }
    }

    private fun deleteUserProfileSession(id: String, s: Session) {
        s.talk(listOf("/ip/hotspot/user/profile/remove", "=.id=$id"))
    }

    private fun listTableSession(path: String, filters: Map<String, String>, s: Session): List<Map<String, String>> {
        val words = mutableListOf("$path/print")
        // Each filter becomes one query word. For example, {"name" to "u1"} adds "?name=u1". An
        // empty map prints the whole table.
        for ((k, v) in filters) words += "?$k=$v"
        return s.talk(words)
    }

    private fun addRowSession(path: String, params: Map<String, String>, s: Session) {
        s.talk(listOf("$path/add") + params.map { (k, v) -> "=$k=$v" })
    }

    private fun setRowSession(path: String, id: String, params: Map<String, String>, s: Session) {
        s.talk(listOf("$path/set", "=.id=$id") + params.map { (k, v) -> "=$k=$v" })
    }

    private fun removeRowSession(path: String, id: String, s: Session) {
        s.talk(listOf("$path/remove", "=.id=$id"))
    }

    private fun runCommandSession(path: String, params: Map<String, String>, s: Session) {
        s.talk(listOf(path) + params.map { (k, v) -> "=$k=$v" })
    }

    private fun callSession(path: String, params: Map<String, String>, s: Session): List<Map<String, String>> =
        s.talk(listOf(path) + params.map { (k, v) -> "=$k=$v" })

    private fun listTableFieldsSession(path: String, fields: List<String>, filters: Map<String, String>, s: Session): List<Map<String, String>> {
        val words = mutableListOf("$path/print")
        // ".id" is always requested first and duplicates are dropped. For example, fields
        // ["name","comment","name"] give "=.proplist=.id,name,comment". An empty list sends no
        // proplist, so every property comes back.
        if (fields.isNotEmpty()) words += "=.proplist=" + (listOf(".id") + fields).distinct().joinToString(",")
        for ((k, v) in filters) words += "?$k=$v"
        return s.talk(words)
    }

    /**
     * The chunk's ids share one "numbers" word. For example, ["*1","*2"] becomes "=numbers=*1,*2",
     * so a single reply covers the whole chunk.
     */
    private fun bulkChunkSession(path: String, verb: String, chunk: List<String>, params: Map<String, String>, s: Session): List<Map<String, String>> =
        s.talk(
            listOf("$path/$verb", "=numbers=${chunk.joinToString(",")}") +
                params.map { (k, v) -> "=$k=$v" }
        )

    private fun bulkRowSession(path: String, verb: String, id: String, params: Map<String, String>, s: Session): List<Map<String, String>> =
        s.talk(listOf("$path/$verb", "=.id=$id") + params.map { (k, v) -> "=$k=$v" })

    private fun addRowsBatchSession(rows: List<Map<String, String>>, outcomes: Array<BatchWriteResult>, path: String, s: Session) {
        // The batch keeps row order, so batch[i] is the add sentence for rows[i]. It is handed to
        // writeBatch together with the outcomes array.
        val batch = rows.map { p -> listOf("$path/add") + p.map { (k, v) -> "=$k=$v" } }
        s.writeBatch(batch, outcomes)
    }

}
