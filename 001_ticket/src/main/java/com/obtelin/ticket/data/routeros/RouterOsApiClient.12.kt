/*
 * Speaks the RouterOS API wire protocol over a raw socket, where each sentence is a series of
 * length-prefixed words ended by an empty word. Session encodes outgoing words through
 * encodeLength and writeSentence, and decodes incoming ones through readLength, readWord and
 * readSentence. writeBatch and readBatch pipeline many commands by adding a numbered tag to each,
 * flushing once, then matching every reply to its command by that tag until each command has
 * received !done. Socket failures surface as RouterTransportException, and operationSafety is told
 * of each command word before it is sent.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.RawSocket
import java.io.ByteArrayOutputStream
import java.io.IOException

class RouterOsApiClient : MikrotikClient {

    /**
     * Connexion RouterOS retenue : sa session, son socket, l'hôte et le port joints, et la
     * configuration cible.
     */
    private class Winner(
        val session: Session,
        val socket: RawSocket,
        val host: String,
        val port: Int,
        val target: RouterConfig,
    )

    /**
     * Tag indices restart at 0 in every batch, so two batches must not overlap on one Session: a
     * reply to one would be counted against the other.
     */
    class Session(
        private val socket: RawSocket,
        private val operationSafety: RouterOperationSafety,
    ) {
        // Les mots "=clé=valeur" deviennent des attributs ; un mot "=clé" sans second '=' donne une valeur vide.
        private fun parseAttrs(words: List<String>): Map<String, String> {
            // Insertion order is kept, and a repeated key keeps its last value; "=comment=a=b"
            // splits at the first '=' only, giving comment -> "a=b".
            val attributes = LinkedHashMap<String, String>()
            for (word in words) {
                if (!word.startsWith("=")) continue
                val body = word.substring(1)
                val separator = body.indexOf('=')
                if (separator < 0) {
                    attributes[body] = ""
                } else {
                    attributes[body.substring(0, separator)] = body.substring(separator + 1)
                }
            }
            return attributes
        }

        private fun writeSentence(words: List<String>, flush: Boolean = true) {
            // An empty word list still reaches operationSafety, with an empty command word.
            val routerWord = words.firstOrNull().orEmpty()
            operationSafety.sending(routerWord)
            try {
                val encodedWords = words.map(String::encodeToByteArray)
                // Each word costs its length prefix plus its bytes, and one extra byte is added
                // for the ending empty word; for the single word "/print" that is 1 + 6 + 1 = 8
                // bytes.
                val frame = ByteArray(
                    encodedWords.sumOf { word -> encodeLength(word.size).size + word.size } + 1,
                )
                var position = 0
                encodedWords.forEach { word ->
                    val length = encodeLength(word.size)
                    length.copyInto(frame, position)
                    position += length.size
                    word.copyInto(frame, position)
                    position += word.size
                }
                // RouterOS délimite la phrase par un mot vide final : le dernier octet du cadre reste à zéro.
                socket.write(frame)
                if (flush) socket.flush()
            } catch (error: Throwable) {
                // Errors already raised as transport errors pass through unchanged, so they are
                // never wrapped twice.
                if (error is RouterTransportException) throw error
                throw RouterTransportException("Ecriture impossible : connexion perdue.", error)
            }
        }

        /**
         * Ecrit toutes les commandes sans flush, vide le tampon une seule fois puis lit les !trap/!done
         * au fil de leur arrivée. Chaque commande porte le tag .tag=jpw<index>, l'index partant de 0 ;
         * une réponse non corrélée est une erreur.
         */
        fun writeBatch(commands: List<List<String>>, outcomes: Array<BatchWriteResult>) {
            if (commands.isEmpty()) return
            // Marks commands that have seen !done, so a second !done with the same tag is rejected
            // as uncorrelated.
            val completed = BooleanArray(commands.size)
            commands.forEachIndexed { index, words ->
                writeSentence(words + ".tag=jpw$index", flush = false)
            }
            try {
                socket.flush()
            } catch (error: Throwable) {
                throw RouterTransportException("Envoi groupé interrompu", error)
            }

            var remaining = commands.size
            // A !trap arrives before the !done for the same tag, so its message is held here until
            // !done records the outcome.
            val failures = arrayOfNulls<String>(commands.size)
            while (remaining > 0) {
                val sentence = readSentence()
                // Empty sentences carry no reply type and are skipped.
                if (sentence.isEmpty()) continue
                if (sentence[0] == "!fatal")
                    throw RouterTransportException("Session RouterOS interrompue")
                // ".tag=jpw3" gives index 3; a missing tag, or one such as ".tag=jpwx", gives null
                // and fails the whole batch.
                val index = sentence.firstOrNull { word -> word.startsWith(".tag=jpw") }
                    ?.removePrefix(".tag=jpw")
                    ?.toIntOrNull()
                if (index == null || index !in commands.indices || completed[index]) {
                    throw RouterTransportException("Réponse RouterOS non corrélée")
                }
                // Reply types other than !trap and !done, such as !re, pass the tag check but are
                // otherwise ignored here.
                when (sentence[0]) {
                    "!trap" -> failures[index] = parseAttrs(sentence.drop(1))["message"] ?: "Erreur RouterOS"
                    "!done" -> {
                        completed[index] = true
                        remaining--
                        outcomes[index] = failures[index]?.let { BatchWriteResult.Failed(it) }
                            ?: BatchWriteResult.Ok
                    }
                }
            }
        }

        /**
         * Envoie N commandes /print taggées .tag=jpc<index>, puis regroupe les lignes !re de chacune ;
         * une commande terminée par un !trap donne un échec RouterOsTrapException.
         */
        fun readBatch(commands: List<List<String>>): List<Result<List<Map<String, String>>>> {
            // Checked before anything is written, so a non-/print command throws
            // IllegalArgumentException with the socket untouched; an empty list passes.
            require(commands.all { it.firstOrNull()?.endsWith("/print") == true })
            if (commands.isEmpty()) return emptyList()
            val rows = commands.map { mutableListOf<Map<String, String>>() }
            val failures = arrayOfNulls<String>(commands.size)
            val completed = BooleanArray(commands.size)
            commands.forEachIndexed { index, words ->
                writeSentence(words + ".tag=jpc$index", flush = false)
            }
            try {
                socket.flush()
            } catch (error: Throwable) {
                throw RouterTransportException("Envoi groupé interrompu", error)
            }
            var remaining = commands.size
            while (remaining > 0) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                if (sentence[0] == "!fatal") throw RouterTransportException("Session RouterOS interrompue")
                val index = sentence.firstOrNull { word -> word.startsWith(".tag=jpc") }
                    ?.removePrefix(".tag=jpc")
                    ?.toIntOrNull()
                if (index == null || index !in commands.indices || completed[index]) {
                    throw RouterTransportException("Réponse RouterOS non corrélée")
                }
                when (sentence[0]) {
                    "!re" -> rows[index] += parseAttrs(sentence.drop(1))
                    "!trap" -> failures[index] = parseAttrs(sentence.drop(1))["message"] ?: "Erreur RouterOS"
                    "!done" -> { completed[index] = true; remaining-- }
                }
            }
            // Results follow command order; a command that trapped reports only the failure, and
            // any rows it had collected are dropped.
            return rows.indices.map { index ->
                failures[index]?.let { Result.failure(RouterOsTrapException(it)) } ?: Result.success(rows[index].toList())
            }
        }

        private fun readSentence(): List<String> {
            try {
                val words = ArrayList<String>()
                while (true) {
                    val length = readLength()
                    // A zero-length word marks the end of a sentence, so the words gathered so far
                    // are returned.
                    if (length == 0) return words
                    val buffer = readWord(length)
                    words.add(buffer.decodeToString())
                }
            } catch (error: Throwable) {
                if (error is RouterTransportException) throw error
                throw RouterTransportException("Lecture impossible : connexion perdue.", error)
            }
        }

        // Le mot est lu par morceaux : la mémoire suit les octets réellement reçus, pas la longueur annoncée.
        @Throws(RouterTransportException::class, IOException::class)
        private fun readWord(length: Int): ByteArray {
            // readLength's five-byte form can produce a negative Int when its first length byte
            // has the high bit set, which is rejected here.
            if (length < 0) throw RouterTransportException("Longueur de mot RouterOS invalide.")
            val output = ByteArrayOutputStream(minOf(length, 8192))
            var remaining = length
            while (remaining > 0) {
                // A length of 20000 is read as 8192, 8192 and then 3616 bytes.
                val chunk = ByteArray(minOf(remaining, 8192))
                socket.readFully(chunk)
                output.write(chunk, 0, chunk.size)
                remaining -= chunk.size
            }
            return output.toByteArray()
        }

        @Throws(RouterTransportException::class, IOException::class)
        private fun readUnsignedByte(): Int = socket.readByte().takeIf { it >= 0 }?.and(0xff)
            ?: throw RouterTransportException("Connexion routeur interrompue.")

        @Throws(RouterTransportException::class, IOException::class)
        private fun readLength(): Int {
            val first = readUnsignedByte()
            return when {
                // Decoding example: the bytes 0x81 0x2C match the two-byte form, giving (0x01 shl
                // 8) or 0x2C = 300.
                first and 0x80 == 0 -> first
                first and 0xC0 == 0x80 -> ((first and 0x3F) shl 8) or readUnsignedByte()
                first and 0xE0 == 0xC0 -> ((first and 0x1F) shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()
                first and 0xF0 == 0xE0 -> ((first and 0x0F) shl 24) or (readUnsignedByte() shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()
                else -> (readUnsignedByte() shl 24) or (readUnsignedByte() shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()
            }
        }

        /**
         * The prefix bits in the first byte give the size of the length field: 0 for one byte, 10
         * for two, 110 for three, 1110 for four, and 0xF0 followed by four full bytes otherwise.
         */
        private fun encodeLength(length: Int): ByteArray = when {
            length < 0x80 -> byteArrayOf(length.toByte())
            // Encoding example: 300 or 0x8000 = 0x812C, which is written as 0x81 0x2C and read
            // back as 300 by readLength.
            length < 0x4000 -> (length or 0x8000).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }
            length < 0x200000 -> (length or 0xC00000).let { byteArrayOf((it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
            length < 0x10000000 -> (length or 0xE0000000.toInt()).let { byteArrayOf((it shr 24).toByte(), (it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
            else -> byteArrayOf((0xF0.toByte()), (length shr 24).toByte(), (length shr 16).toByte(), (length shr 8).toByte(), length.toByte())
        }
    }
}
