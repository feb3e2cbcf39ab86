/*
 * Applies RouterOS fixes and parses RouterOS values. setTime either hands the time zone to the
 * optional fixClock function or enables the NTP client through RouterOps. Enabling NTP sends the
 * v7 form first and the v6 form only if that fails. The companion helpers turn RouterOS latency,
 * duration and pool-range strings into numbers, returning null or 0 for input they cannot read.
 */
package com.obtelin.ticket.data.doctor

import com.obtelin.ticket.data.security.RouterOps

/**
 * Diagnostic + réparation one-tap des points faibles RouterOS et infra du tunnel.
 *
 * Deux niveaux :
 *  • DIAGNOSTIC (audit())  → détecte les points faibles RouterOS d'une machine + état du tunnel.
 *  • RÉPARATION (repair()) → applique les corrections, étape par étape.
 */
class RouterDoctor(
    private val ops: RouterOps,
    /**
     * Si fourni, remplace le chemin NTP de setTime() : le réglage de l'heure est délégué
     * à cette fonction, qui reçoit le fuseau horaire.
     * Null (défaut) = chemin RouterOps (activation du NTP seule).
     */
    private val fixClock: (suspend (tz: String) -> String)? = null,
) {

    /** Active le client NTP RouterOS. On tente le format v7 (servers=),
     *  puis le v6 (primary/secondary) en repli — un seul doit passer. */
    private suspend fun enableNtp(): String {
        // A failed v7 call does not throw here; its Result is only checked so the v6 form can be
        // tried next.
        val v7 = ops.run(
            "/system/ntp/client/set",
            mapOf("enabled" to "yes", "servers" to "162.159.200.123,216.239.35.0,pool.ntp.org")
        )
        if (v7.isSuccess) return "synchronisation NTP activée"
        // RouterOS 6 : primary-ntp / secondary-ntp au lieu de servers=.
        ops.run(
            "/system/ntp/client/set",
            mapOf("enabled" to "yes", "primary-ntp" to "162.159.200.123", "secondary-ntp" to "216.239.35.0")
        ).getOrThrow()
        // Reached only if the v6 call succeeded, since getOrThrow rethrows its failure to the
        // caller.
        return "synchronisation NTP activée"
    }

    /**
     * Caler l'heure. Sans [fixClock] = enableNtp seul. Avec [fixClock] = le réglage
     * lui est délégué avec le fuseau [tz].
     */
    private suspend fun setTime(tz: String): String {
        // When fixClock is set, NTP is never touched and its returned text becomes the result as
        // is.
        fixClock?.let { return it(tz) }
        return enableNtp() + " · l'heure se règle dans la minute"
    }

    companion object {
        /**
         * "12ms" gives 12, any microsecond value such as "500us" gives 0, a bare "7" gives 7, and
         * blank or other text gives null.
         */
        fun ms(v: String): Int? {
            val t = v.trim(); if (t.isBlank()) return null
            Regex("""(\d+)ms""").find(t)?.let { return it.groupValues[1].toInt() }
            if (Regex("""\d+us""").containsMatchIn(t)) return 0
            return t.toIntOrNull()
        }
        fun secs(v: String?): Long? {
            val t = v?.trim() ?: return null; if (t.isBlank()) return null
            // Clock form first: "1:02:03" gives 3600 + 120 + 3 = 3723.
            Regex("""^(\d+):(\d{2}):(\d{2})$""").find(t)?.let { m ->
                return m.groupValues[1].toLong()*3600 + m.groupValues[2].toLong()*60 + m.groupValues[3].toLong()
            }
            var s = 0L; var any = false
            // Unit tokens are summed: "1w2d3h" gives 604800 + 172800 + 10800 = 788400; text with
            // no token gives null.
            Regex("""(\d+)(w|d|h|m|s)""").findAll(t).forEach { m ->
                any = true; val n = m.groupValues[1].toLong()
                s += n * when (m.groupValues[2]) { "w"->604800; "d"->86400; "h"->3600; "m"->60; else->1 }
            }
            return if (any) s else null
        }
        /** Nombre d'adresses d'un pool "a-b,c,d-e" (une plage invalide compte 0). */
        fun poolSize(ranges: String): Int =
            ranges.split(',').map { it.trim() }.filter { !it.isBlank() }.sumOf { r ->
                val (a, b) = r.split('-').let { it[0].trim() to (it.getOrNull(1)?.trim() ?: it[0].trim()) }
                val x = ip(a); val y = ip(b)
                if (x != null && y != null && y >= x) (y - x + 1).toInt() else 0
            }
        /** IPv4 pointée -> entier, ou null si elle n'a pas 4 octets numériques. */
        private fun ip(v: String): Long? =
            v.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 }
                ?.fold(0L) { acc, b -> acc shl 8 or b.toLong() }
    }
}
