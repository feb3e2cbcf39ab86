/*
 * Installs, inspects and removes a data-usage regulator on a RouterOS router, working only through
 * RouterOps menu reads and writes. install validates the config and picks or creates the simple
 * queue. It keeps or creates the state script, then writes the main script and a 10-minute
 * scheduler and runs the script once. The router script stores its counter in the state script's
 * source as "# used=..;last=..;cyc=..;lvl=..", the same format that state() and setUsedGb read and
 * rewrite. The config is kept in the main script's comment after "cfg:", followed by "|wan=", and
 * status() reads both back from there.
 */
package com.obtelin.ticket.data.control

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import kotlin.math.round

/**
 * Régulateur de conso en RouterOS pur : une file simple (`/queue/simple`) dont le maximum de
 * débit bascule seul selon la conso du mois facturable.
 *
 * Le script calcule tout en local (entiers) et tourne toutes les 10 minutes. Paliers : économie
 * quand la conso dépasse ~110 % de sa cadence mensuelle, critique au-delà du budget. Le compteur
 * s'accumule entre les passages (delta d'octets avec repli au reboot) et repart à zéro au
 * renouvellement.
 */
class DataRegulator(private val ops: RouterOps) {

    /**
     * Rebuilds the status entirely from the router. If the main script is missing, decode("") gets
     * no budget, so config is null. If the state script is missing, usedBytes is 0 and level is
     * "normal". installed depends only on the scheduler entry.
     */
    suspend fun status(): RegulatorStatus {
        val scripts = ops.rows("/system/script")
        val script = scripts.firstOrNull { it["name"] == TAG }
        val config = decode(script?.get("comment")?.substringAfter("cfg:", "") ?: "")
        val state = state(scripts.firstOrNull { it["name"] == STATE }?.get("source") ?: "")

        val scheduled = ops.rows("/system/scheduler").any { it["name"] == TAG }
        val wan = script?.get("comment")?.substringAfter("|wan=", "")?.ifBlank { null }
        // queue reports the first simple queue named either "jpc-total" or "jpc-regul",
        // whichever comes first in the listing.
        val queue = ops.rows("/queue/simple")

        return RegulatorStatus(
            installed = scheduled,
            config = config,
            usedBytes = state["used"]?.toLongOrNull() ?: 0L,
            level = state["lvl"] ?: "normal",
            queue = queue.firstOrNull { it["name"] == LINE_QUEUE || it["name"] == TAG }?.get("name"),
            wan = wan
        )
    }

    /** Première interface WAN du routeur. */
    suspend fun wan(): String? = ops.sides().wan.firstOrNull()

    /**
     * Pose le régulateur sur le routeur. Si la file de régulation de ligne « jpc-total » existe,
     * elle est réutilisée ; sinon on crée la file « jpc-regul » sur l'interface locale et on y
     * rattache les forfaits qui n'ont pas encore de file parente.
     */
    suspend fun install(c: RegulatorConfig): String {
        // Every check runs before the first router write, so an invalid config leaves the router
        // unchanged.
        require(c.budgetGb in 1..100_000) { "budget invalide" }
        require(c.resetDay in 1..28) { "jour de renouvellement entre 1 et 28" }
        require(validRate(c.ecoRate) && validRate(c.criticalRate)) { "débit invalide (ex. 3M, 512k)" }
        // The rates go into the router script as checked, without surrounding spaces.
        val rates = c.copy(ecoRate = c.ecoRate.trim(), criticalRate = c.criticalRate.trim())

        val wan = wan() ?: error("connexion Internet du routeur introuvable")
        val notes = mutableListOf<String>()

        val queues = ops.rows("/queue/simple")
        val line = queues.firstOrNull { it["name"] == LINE_QUEUE }
        val queueName: String
        val normal: String

        if (line != null) {
            queueName = LINE_QUEUE
            // Hors palier normal, la file porte le débit du palier : on reprend le débit normal de l'ancien script
            val prev = status().takeIf { it.installed }
            // With no previous install, or with the regulator at the normal tier, the queue's
            // current max-limit is the normal rate, and a blank value becomes "0/0". In any other
            // tier the queue holds that tier's rate, so the `:local ml "..."` literal embedded in
            // the old script is used instead.
            normal = if (prev == null || prev.level == "normal") {
                line["max-limit"].orEmpty().ifBlank { "0/0" }
            } else {
                ops.rows("/system/script").firstOrNull { it["name"] == TAG }?.get("source")
                    ?.let { Regex(":local ml \"([^\"]+)\"").find(it)?.groupValues?.get(1) }
                    ?: line["max-limit"].orEmpty()
            }
            notes += "débit normal = régulation de ligne ($normal)"
        } else {
            queueName = TAG
            normal = "0/0"
            // Interface locale : celle du premier hotspot, sinon premier LAN
            val lan = ops.rows("/ip/hotspot").firstOrNull()?.get("interface")
                ?: ops.sides().lan.firstOrNull()
                ?: error("aucune interface locale")
            // The queue is created only if it is missing, so running install again adds no
            // duplicate.
            if (queues.none { it["name"] == TAG }) {
                ops.add(
                    "/queue/simple", mapOf(
                        "name" to TAG,
                        "target" to lan,
                        "max-limit" to "0/0",
                        "comment" to "jpc-regul : débit total (régulateur de conso)"
                    )
                ).getOrThrow()
            }
            // Rattache les forfaits qui n'ont pas déjà une file parente (jamais d'écrasement)
            ops.rows("/ip/hotspot/user/profile")
                .filter { it["parent-queue"].isNullOrBlank() || it["parent-queue"] == "none" }
                .forEach { p -> p[".id"]?.let { ops.set("/ip/hotspot/user/profile", it, mapOf("parent-queue" to queueName)) } }
            notes += "file jpc-regul créée sur $lan (forfaits rattachés)"
        }

        // État repris s'il existe (réinstallation en cours de cycle), recréé à zéro sinon
        val existingState = ops.rows("/system/script").firstOrNull { it["name"] == STATE }
        // Deletes only the old scheduler and main script, so the adds below never meet an existing
        // name. existingState is read first, so a counter from mid-cycle survives a reinstall.
        remove(keepState = true, keepQueue = true)
        if (existingState == null) {
            // The empty cyc makes the first run open a new cycle. With last=0 that run computes
            // d=now and used=now, then the cycle change resets used to 0 while last keeps now.
            ops.add(
                "/system/script", mapOf(
                    "name" to STATE,
                    "source" to "# used=0;last=0;cyc=;lvl=normal",
                    "comment" to "jpc-regul : compteur (ne pas modifier)"
                )
            ).getOrThrow()
        }

        ops.add(
            "/system/script", mapOf(
                "name" to TAG,
                "source" to script(rates, wan, queueName, normal),
                "policy" to "read,write,policy,test",
                "comment" to "jpc-regul cfg:${encode(rates)}|wan=$wan"
            )
        ).getOrThrow()
        // The scheduler runs the script by name at startup and every 10 minutes, with the same
        // policy as the script.
        ops.add(
            "/system/scheduler", mapOf(
                "name" to TAG,
                "interval" to "10m",
                "start-time" to "startup",
                "on-event" to "/system script run $TAG",
                "policy" to "read,write,policy,test",
                "comment" to "jpc-regul"
            )
        ).getOrThrow()

        // Premier passage immédiat pour asseoir la file à son niveau courant
        ops.rows("/system/script").firstOrNull { it["name"] == TAG }?.get(".id")
            ?.let { ops.run("/system/script/run", mapOf(".id" to it)) }
        notes += "compte sur $wan toutes les 10 min, budget ${c.budgetGb} Go/mois " +
            "(renouvellement le ${c.resetDay})"

        return "régulateur installé : " + notes.joinToString(" · ")
    }

    /** Recale le compteur du cycle en cours sur la valeur donnée (en Go). */
    suspend fun setUsedGb(gb: Double): String {
        // The state script must already exist. Otherwise the call fails before any write.
        val all = ops.rows("/system/script")
        val compteur = all.firstOrNull { it["name"] == STATE }
            ?: error("régulateur non installé")
        val state = state(compteur["source"] ?: "").toMutableMap()
        // Converts GB to bytes with 2^30. For example, 2.5 becomes 2684354560. last, cyc and lvl
        // are kept, so the tier is re-evaluated only on the script's next run.
        state["used"] = (gb * 1_073_741_824L).toLong().toString()
        ops.set(
            "/system/script", compteur.getValue(".id"), mapOf(
                "source" to "# " + listOf("used", "last", "cyc", "lvl")
                    .joinToString(";") { "$it=${state[it].orEmpty()}" }
            )
        ).getOrThrow()
        // Rounds to one decimal. For example, 2.47 gives round(24.7)=25, shown as 2.5.
        return "compteur réglé à ${round(gb * 10) / 10} Go"
    }

    /**
     * By default removes the queue side, the scheduler, the main script and the state script.
     * install calls it with both flags set, which removes only the scheduler and main script.
     */
    suspend fun remove(keepState: Boolean = false, keepQueue: Boolean = false): String {
        val scripts = ops.rows("/system/script")
        if (!keepQueue) {
            // Repose le vrai débit normal (pas le palier courant) avant de retirer l'automate
            val normal = scripts.firstOrNull { it["name"] == TAG }?.get("source")
                ?.let { Regex(":local ml \"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            // The line queue's max-limit is restored only when the normal rate can be read from
            // the main script. This works because scripts was read before the script is deleted
            // further down.
            ops.rows("/queue/simple").firstOrNull { it["name"] == LINE_QUEUE }
                ?.takeIf { normal != null }?.get(".id")?.let { ops.set("/queue/simple", it, mapOf("max-limit" to normal!!)) }

            // Détache les forfaits de la file, puis retire la file créée
            ops.rows("/ip/hotspot/user/profile").filter { it["parent-queue"] == TAG }
                .forEach { it[".id"]?.let { id -> ops.set("/ip/hotspot/user/profile", id, mapOf("parent-queue" to "none")) } }
            // Profiles are detached first. Only then is the "jpc-regul" queue deleted.
            ops.rows("/queue/simple").filter { it["name"] == TAG }
                .forEach { it[".id"]?.let { id -> ops.remove("/queue/simple", id) } }
        }
        ops.rows("/system/scheduler").filter { it["name"] == TAG }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/scheduler", id).getOrThrow() } }
        // Uses the scripts snapshot from the start of the call. With keepState the counter script
        // is kept.
        scripts.filter { it["name"] == TAG || (!keepState && it["name"] == STATE) }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/script", id) } }
        return "régulateur retiré (débit normal rétabli)"
    }

    companion object {
        /** Nom commun du script, de la tâche planifiée et de la file créée. */
        const val TAG = "jpc-regul"
        /** Script qui garde le compteur entre deux passages. */
        const val STATE = "jpc-regul-etat"
        /** File de régulation de ligne, réutilisée si elle existe. */
        const val LINE_QUEUE = "jpc-total"

        /**
         * Accepts a number with an optional decimal part and one optional unit letter, such as
         * "3M", "512k" or "1.5G". There is no "/", so one value serves as both upload and
         * download.
         */
        private val RATE = Regex("""^\d+(\.\d+)?[kKmMgG]?$""")

        fun validRate(v: String) = RATE.matches(v.trim())

        /**
         * The inverse of decode. status passes it everything after "cfg:", including "|wan=...".
         * That extra key is parsed but ignored.
         */
        fun encode(c: RegulatorConfig) = "budget=${c.budgetGb}|reset=${c.resetDay}|" +
            "eco=${c.ecoRate}|crit=${c.criticalRate}"

        /**
         * Parts without "=" are skipped. Only the budget is mandatory. A missing reset day, eco
         * rate or critical rate falls back to 1, "3M" or "512k".
         */
        fun decode(v: String): RegulatorConfig? {
            val kv = v.split('|').mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] } }.toMap()
            val budget = kv["budget"]?.toIntOrNull() ?: return null
            return RegulatorConfig(budget, kv["reset"]?.toIntOrNull() ?: 1, kv["eco"] ?: "3M", kv["crit"] ?: "512k")
        }

        /**
         * Takes the text after the first "# " and splits it on ";". "cyc=" yields an empty value,
         * and parts without "=" are dropped.
         */
        fun state(src: String): Map<String, String> =
            src.substringAfter("# ").split(';')
                .mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] } }.toMap()

        /**
         * Script routeur : cumul des octets de l'interface WAN, conso du cycle mensuel, paliers
         * économie/critique. Tout en entiers. « ¤ » tient lieu de « $ » RouterOS.
         */
        fun script(c: RegulatorConfig, wan: String, queue: String, normal: String): String {
            // For example, a budget of 100 gives 107374182400 bytes, inlined as a literal in the
            // script.
            val budget = c.budgetGb * 1_073_741_824L
            // Parses the state, then adds the WAN rx+tx byte delta. A negative delta means the
            // counters fell, so the whole current total counts. The date is read as yyyy-mm-dd or
            // mon/dd/yyyy. Days before resetDay belong to the previous month's cycle, and a new
            // cycle key resets used. The expected usage is budget/720 bytes per elapsed hour, with
            // at least 12 hours. For example, 100 GB, reset 1, day 10 at 12h gives eh=228 and
            // expect=34001824452. The level becomes critique at used>=budget and economie when
            // used exceeds 110% of expect. Only a level change touches the queue, the log and
            // jpc-telegram. "¤" becomes "$" only after Kotlin interpolation.
            return (":global jpcTgMsg; :local st [/system script get [find name=\"$STATE\"] source]; " +
                ":local used 0; :local last 0; :local cyc \"\"; :local lvl \"normal\"; " +
                ":local s [:pick ¤st 2 [:len ¤st]]; " +
                ":while ([:len ¤s] > 0) do={:local e [:find ¤s \";\"]; :local kv ¤s; " +
                ":if ([:typeof ¤e] = \"num\") do={:set kv [:pick ¤s 0 ¤e]; :set s [:pick ¤s (¤e + 1) [:len ¤s]]} else={:set s \"\"}; " +
                ":local q [:find ¤kv \"=\"]; :if ([:typeof ¤q] = \"num\") do={:local k [:pick ¤kv 0 ¤q]; :local v [:pick ¤kv (¤q + 1) [:len ¤kv]]; " +
                ":if (¤k = \"used\") do={:set used [:tonum ¤v]}; :if (¤k = \"last\") do={:set last [:tonum ¤v]}; " +
                ":if (¤k = \"cyc\") do={:set cyc ¤v}; :if (¤k = \"lvl\") do={:set lvl ¤v}}}; " +
                ":local i [/interface find where name=\"$wan\"]; " +
                ":if ([:len ¤i] = 0) do={:log warning \"jpc-regul: interface $wan introuvable\"} else={" +
                ":local now ([/interface get ¤i rx-byte] + [/interface get ¤i tx-byte]); :local d (¤now - ¤last); " +
                ":if (¤d < 0) do={:set d ¤now}; :set used (¤used + ¤d); :set last ¤now; " +
                ":local dt [/system clock get date]; :local y 0; :local m 0; :local day 0; " +
                ":if ([:pick ¤dt 4] = \"-\") do={:set y [:tonum [:pick ¤dt 0 4]]; :set m [:tonum [:pick ¤dt 5 7]]; :set day [:tonum [:pick ¤dt 8 10]]} " +
                "else={:local mo (\"jan\",\"feb\",\"mar\",\"apr\",\"may\",\"jun\",\"jul\",\"aug\",\"sep\",\"oct\",\"nov\",\"dec\"); " +
                ":set m ([:find ¤mo [:pick ¤dt 0 3]] + 1); :set day [:tonum [:pick ¤dt 4 6]]; :set y [:tonum [:pick ¤dt 7 11]]}; " +
                ":local hr [:tonum [:pick [/system clock get time] 0 2]]; :local cy ¤y; :local cm ¤m; " +
                ":if (¤day < ${c.resetDay}) do={:set cm (¤m - 1); :if (¤cm < 1) do={:set cm 12; :set cy (¤y - 1)}}; " +
                ":local key ([:tostr ¤cy] . \"-\" . [:tostr ¤cm]); " +
                ":if (¤key != ¤cyc) do={:set used 0; :set cyc ¤key; :log info \"jpc-regul: nouveau cycle, compteur remis a zero\"}; " +
                ":local ed (¤day - ${c.resetDay}); :if (¤ed < 0) do={:set ed (¤ed + 30)}; " +
                ":local eh (¤ed * 24 + ¤hr); :if (¤eh < 12) do={:set eh 12}; " +
                ":local expect (($budget / 720) * ¤eh); :local nl \"normal\"; " +
                ":if (¤used >= $budget) do={:set nl \"critique\"} else={:if ((¤used * 10) > (¤expect * 11)) do={:set nl \"economie\"}}; " +
                ":local pct ((¤used * 100) / $budget); " +
                ":if (¤nl != ¤lvl) do={:local ml \"$normal\"; " +
                ":if (¤nl = \"economie\") do={:set ml \"${c.ecoRate}/${c.ecoRate}\"}; " +
                ":if (¤nl = \"critique\") do={:set ml \"${c.criticalRate}/${c.criticalRate}\"}; " +
                ":do {/queue simple set [find where name=\"$queue\"] max-limit=¤ml} on-error={:log warning \"jpc-regul: file $queue introuvable\"}; " +
                ":log warning (\"jpc-regul: palier \" . ¤nl . \" (\" . ¤pct . \" % du budget)\"); " +
                ":set jpcTgMsg (\"Conso: palier \" . ¤nl . \" - \" . ¤pct . \" % du budget de ${c.budgetGb} Go utilise\"); " +
                ":if ([:len [/system script find name=\"jpc-telegram\"]] > 0) do={/system script run jpc-telegram}}; " +
                ":set lvl ¤nl; /system script set [find name=\"$STATE\"] source=(\"# used=\" . ¤used . \";last=\" . ¤last . \";cyc=\" . ¤cyc . \";lvl=\" . ¤lvl)}")
                .replace("¤", "\$")
        }
    }
}
