/*
 * Enforces a fair-use speed limit on a RouterOS hotspot purely through RouterRepository table
 * calls. apply builds PCQ queue types, mangle marks, queue trees, filter rules that bypass
 * fasttrack, and a scheduler that runs every minute, and status reads that state back from the
 * router. Every created row is found again only by its TAG name or comment prefix, so remove and
 * status depend on those labels staying unchanged. apply always calls remove first but keeps the
 * address list, so clients who are already throttled stay limited while the setup is rebuilt.
 * Thresholds live only inside the scheduler script, and status parses them back out of its
 * on-event text.
 */
package com.obtelin.ticket.data.fup

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Équité des débits (FUP) : au-delà du seuil de son forfait, un client hotspot passe à débit
 * réduit sans que son trafic soit coupé. Mécanisme : un scheduler RouterOS compare chaque minute
 * l'usage des sessions `/ip hotspot active` aux seuils par profil et place les IP qui dépassent
 * dans l'address-list "jpc-fup" ; mangle + queue tree + types PCQ bornent le débit de cette liste.
 * Toute la config porte le nom ou le commentaire "jpc-fup" et est pleinement réversible depuis
 * la page (aucun réglage Winbox nécessaire).
 *
 * Les débits proviennent de la page (ex. 512k) ; jamais inventés ici.
 */
class FupService(private val repo: RouterRepository) {

    /**
     * The threshold in bytes for one hotspot user profile; parseGb produces this value from a
     * gigabyte entry.
     */
    data class Rule(val profile: String, val thresholdBytes: Long)
    /**
     * downRate and upRate are RouterOS rate strings; apply checks them with validRate and trims
     * them before use.
     */
    data class Config(val rules: List<Rule>, val downRate: String, val upRate: String)
    data class Status(
        val installed: Boolean,
        val rules: List<Rule>,
        val downRate: String,
        val upRate: String,
        val throttled: List<Pair<String, String>>, // (commentaire = utilisateur, adresse)
    )

    /**
     * The prefix match covers "jpc-fup", "jpc-fup down" and "jpc-fup no-fasttrack" alike. If the
     * listing fails, the result is an empty list, so nothing is removed and no error is raised.
     */
    private suspend fun idsByComment(path: String): List<String> =
        repo.listTable(path).getOrElse { emptyList() }
            .filter { it["comment"]?.startsWith(TAG) == true }
            .mapNotNull { it[".id"] }

    /** État courant relu depuis le routeur (la page ne garde rien en local : le routeur est la vérité). */
    suspend fun status(): Status {
        // If the scheduler is missing, src is empty, which yields no rules and installed=false.
        val sched = repo.listTable("/system/scheduler", mapOf("name" to SCHED))
            .getOrElse { emptyList() }.firstOrNull()
        val src = sched?.get("on-event").orEmpty()
        // Relit le bloc `:local rules {"Prof"=octets;...}` injecté dans le script.
        val rules = Regex("\"([^\"]+)\"=(\\d+)").findAll(src.substringBefore("};"))
            .map { Rule(it.groupValues[1], it.groupValues[2].toLong()) }.toList()

        // Rates are read from each PCQ type's pcq-rate, matched by exact name; a missing type
        // gives an empty string.
        val types = repo.listTable("/queue/type").getOrElse { emptyList() }
        val down = types.firstOrNull { it["name"] == "$TAG-down" }?.get("pcq-rate").orEmpty()
        val up = types.firstOrNull { it["name"] == "$TAG-up" }?.get("pcq-rate").orEmpty()

        // The script sets the comment to the hotspot user name, so each pair is (user, IP).
        val throttled = repo.listTable("/ip/firewall/address-list", mapOf("list" to TAG))
            .getOrElse { emptyList() }.map { (it["comment"].orEmpty()) to (it["address"].orEmpty()) }
        // Installed means only that the scheduler exists and is not disabled; leftover queues or
        // mangle rows alone do not count.
        return Status(sched != null && sched["disabled"] != "true", rules, down, up, throttled)
    }

    /** Installe/met à jour FUP : types PCQ + mangle + queue tree + règles filter + scheduler. */
    suspend fun apply(cfg: Config): Result<Unit> = runCatching {
        // Both checks run before remove, so invalid input leaves the current router setup
        // untouched and comes back as a failed Result carrying the message.
        require(cfg.rules.isNotEmpty()) { "Indiquez au moins un forfait avec un seuil." }
        require(validRate(cfg.downRate) && validRate(cfg.upRate)) { "Débit réduit invalide (ex. 512k, 1M)." }
        // 1) Idempotent : repart d'une base propre (le trafic n'est pas coupé, juste piloté).
        remove(keepList = true).getOrThrow()
        // 2) Deux types PCQ bornés au débit réduit par adresse :
        //    down classé par dst-address, up par src-address.
        repo.addRow("/queue/type", mapOf(
            "name" to "$TAG-down", "kind" to "pcq",
            "pcq-rate" to cfg.downRate.trim(), "pcq-classifier" to "dst-address",
        )).getOrThrow()
        // The queue trees below name these types in their queue field, so the types are created
        // first.
        repo.addRow("/queue/type", mapOf(
            "name" to "$TAG-up", "kind" to "pcq",
            "pcq-rate" to cfg.upRate.trim(), "pcq-classifier" to "src-address",
        )).getOrThrow()
        // 3) Marquage mangle en forward : le trafic des IP de la liste reçoit une marque de paquet par sens.
        repo.addRow("/ip/firewall/mangle", mapOf(
            "chain" to "forward", "dst-address-list" to TAG, "action" to "mark-packet",
            "new-packet-mark" to "$TAG-down", "passthrough" to "no", "comment" to "$TAG down",
        )).getOrThrow()
        // Download traffic is matched on destination and upload on source, so a listed client's
        // packets get the down or up mark by direction.
        repo.addRow("/ip/firewall/mangle", mapOf(
            "chain" to "forward", "src-address-list" to TAG, "action" to "mark-packet",
            "new-packet-mark" to "$TAG-up", "passthrough" to "no", "comment" to "$TAG up",
        )).getOrThrow()
        // 4) Les deux files arborescentes orientent les marques vers les types PCQ respectifs.
        repo.addRow("/queue/tree", mapOf(
            "name" to "$TAG-down", "parent" to "global", "packet-mark" to "$TAG-down",
            "queue" to "$TAG-down", "comment" to TAG,
        )).getOrThrow()
        // A parent of global attaches each tree to all interfaces, so no interface name is needed.
        repo.addRow("/queue/tree", mapOf(
            "name" to "$TAG-up", "parent" to "global", "packet-mark" to "$TAG-up",
            "queue" to "$TAG-up", "comment" to TAG,
        )).getOrThrow()
        // 5) Le fast-track (si actif) court-circuite le mangle : une connexion fast-trackée
        //    n'est plus classée — le client restreint garderait alors sa vitesse pleine. On installe
        //    donc un accept (non coupant) AVANT le fast-track, pour la liste dans les deux sens.
        val filters = repo.listTable("/ip/firewall/filter").getOrElse { emptyList() }
        // Only the first enabled fasttrack rule serves as the anchor; disabled ones are ignored.
        val fast = filters.firstOrNull { it["action"] == "fasttrack-connection" && it["disabled"] != "true" }
            ?.get(".id")
        for (key in listOf("src-address-list", "dst-address-list")) {
            val row = mutableMapOf(
                "chain" to "forward", key to TAG, "action" to "accept",
                "comment" to "$TAG no-fasttrack",
            )
            // Without an enabled fasttrack rule, place-before is omitted and the accept goes
            // wherever addRow places new rows by default.
            if (fast != null) row["place-before"] = fast
            repo.addRow("/ip/firewall/filter", row).getOrThrow()
        }
        // 6) Scheduler : compte l'usage et pilote la liste toutes les minutes.
        repo.addRow("/system/scheduler", mapOf(
            "name" to SCHED, "interval" to "1m", "start-time" to "startup",
            "on-event" to script(cfg.rules), "comment" to "ObteLin FUP",
        )).getOrThrow()
        // A getOrThrow failure anywhere above ends the sequence as a failed Result; rows created
        // before it stay until the next apply or remove.
        Unit
    }

    /** Retire entièrement FUP (réversible). `keepList=true` garde l'address-list des clients limités. */
    suspend fun remove(keepList: Boolean = false): Result<Unit> = runCatching {
        // Deleting the scheduler first stops the per-minute script before the rules and queues it
        // relies on are deleted.
        for (id in repo.listTable("/system/scheduler", mapOf("name" to SCHED)).getOrElse { emptyList() }
            .mapNotNull { it[".id"] }) repo.removeRow("/system/scheduler", id).getOrThrow()
        for (path in listOf("/ip/firewall/filter", "/queue/tree", "/ip/firewall/mangle"))
            for (id in idsByComment(path)) repo.removeRow(path, id).getOrThrow()
        // Les types PCQ se reconnaissent à leur nom.
        for (id in repo.listTable("/queue/type").getOrElse { emptyList() }
            .filter { it["name"]?.startsWith("$TAG-") == true }.mapNotNull { it[".id"] })
            repo.removeRow("/queue/type", id).getOrThrow()
        // With keepList, listed IPs remain until their five-minute timeout ends or a new scheduler
        // renews them.
        if (!keepList)
            for (id in repo.listTable("/ip/firewall/address-list", mapOf("list" to TAG))
                .getOrElse { emptyList() }.mapNotNull { it[".id"] })
                repo.removeRow("/ip/firewall/address-list", id)
    }

    /** Retire la limite pour une IP (déblocage manuel). */
    suspend fun release(address: String): Result<Unit> = runCatching {
        // Filtering on both list and address removes only this IP's entry in the TAG list. Unlike
        // status, a failed lookup here is returned as a failure.
        for (id in repo.listTable("/ip/firewall/address-list",
            mapOf("list" to TAG, "address" to address)).getOrThrow().mapNotNull { it[".id"] })
            repo.removeRow("/ip/firewall/address-list", id).getOrThrow()
    }

    companion object {
        /**
         * TAG is the address-list name, the queue name prefix and the comment prefix all at once;
         * changing it leaves rows created under the old value unreachable by remove.
         */
        const val TAG = "jpc-fup"
        const val SCHED = "jpc-fup"
        /**
         * Accepts an integer or decimal with an optional k, M or G suffix in either case, such as
         * 512k or 1.5M; a comma decimal like 1,5M is rejected.
         */
        private val RATE = Regex("^\\d+(\\.\\d+)?[kKmMgG]?$")

        fun validRate(r: String) = RATE.matches(r.trim())

        /** "50" (Go) → octets ; "50,5" accepté. Null si invalide ou ≤ 0. */
        fun parseGb(v: String): Long? =
            v.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }?.let { (it * 1_073_741_824.0).toLong() }

        /**
         * Script RouterOS du scheduler (chaîne unique). Pour chaque session hotspot active dont le
         * profil a un seuil : usage = octets du compte + octets de la session, ou seulement ceux du
         * compte s'il inclut déjà la session. Au-delà du seuil, l'IP entre dans l'address-list
         * (timeout 5m, renouvelé tant que le seuil est dépassé).
         */
        fun script(rules: List<Rule>): String {
            // Quotes are stripped from profile names so they cannot close the RouterOS string. A
            // Gold rule at 50 GB renders as "Gold"=53687091200, the exact shape that status's
            // regex reads back.
            val rulesBlk = rules.joinToString(";") { "\"${it.profile.replace("\"", "")}\"=${it.thresholdBytes}" }
            // Sessions whose user has no /ip hotspot user entry are skipped by the len check.
            // Profiles without a rule give a non-numeric lookup and are skipped by the typeof
            // check. For example, an account at 3 GB and a session at 1 GB, with the account
            // uptime at least the session's, give a total of 3 GB. If the account shows only 0.5
            // GB, the total is 1.5 GB.
            val s = ":local rules {" + rulesBlk + "}; " +
                ":foreach a in=[/ip hotspot active find] do={" +
                ":local u [/ip hotspot active get ¤a user]; :local ip [/ip hotspot active get ¤a address]; " +
                ":local id [/ip hotspot user find where name=¤u]; " +
                ":if ([:len ¤id] > 0) do={" +
                ":local p [/ip hotspot user get ¤id profile]; :local lim (¤rules->¤p); " +
                ":if ([:typeof ¤lim] = \"num\") do={" +
                // Si le compte a un uptime et des octets au moins égaux à ceux de la session,
                // il l'inclut déjà : ne compter que le compte ; sinon additionner les deux.
                ":local ub ([/ip hotspot user get ¤id bytes-in] + [/ip hotspot user get ¤id bytes-out]); " +
                ":local ab ([/ip hotspot active get ¤a bytes-in] + [/ip hotspot active get ¤a bytes-out]); " +
                ":local total (¤ub + ¤ab); " +
                ":if ([/ip hotspot user get ¤id uptime] >= [/ip hotspot active get ¤a uptime] and ¤ub >= ¤ab) do={:set total ¤ub}; " +
                ":if (¤total >= ¤lim) do={" +
                ":local e [/ip firewall address-list find where list=\"$TAG\" and address=¤ip]; " +
                ":if ([:len ¤e] = 0) do={/ip firewall address-list add list=$TAG address=¤ip timeout=00:05:00 comment=¤u; :log info (\"$TAG: debit reduit pour \" . ¤u)} else={/ip firewall address-list set ¤e timeout=00:05:00}" +
                "}}}}"
            // ¤ stands in for RouterOS $ variables so that Kotlin does not treat them as string
            // templates; only $TAG is meant to be interpolated by Kotlin.
            return s.replace("\u00A4", "\$")  // ¤ marque les $ des variables RouterOS
        }
    }
}
