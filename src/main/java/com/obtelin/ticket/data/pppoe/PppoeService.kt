/*
 * Manages PPPoE subscriber accounts on a RouterOS router by reading and writing its menu tables
 * through RouterRepository, which returns each table as a list of string maps keyed by property
 * name. Subscribers are parsed from /ppp/secret rows. save, renew, setEnabled and delete write
 * those rows back, and suspension and deletion also drop live sessions through kick. Expiry dates
 * live inside the secret's comment as an exp marker, so EXP, withExpiry and the router-side script
 * must agree on that exact text. Any write that carries an expiry calls ensureExpiryScheduler, so
 * the router enforces it hourly on its own.
 */
package com.obtelin.ticket.data.pppoe

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Gestion des abonnés PPPoE (/ppp/secret) via l'API du routeur.
 * Fonctions : comptes abonnés, profils (vitesse), sessions actives,
 * coupure / réactivation, renouvellement avec échéance, et suppression.
 *
 * Échéance : stockée dans le commentaire du secret sous la forme
 * "… exp:AAAA-MM-JJ". Un planificateur RouterOS jpc-pppoe-exp coupe
 * tout seul, chaque heure, les abonnés dont l'échéance est passée.
 */
class PppoeService(private val repo: RouterRepository) {

    /**
     * Snapshot of one /ppp/secret row; id is the router's .id value, which later set and remove
     * calls use to address the row.
     */
    data class Subscriber(
        val id: String,
        val name: String,
        val profile: String,
        val disabled: Boolean,
        val comment: String,
        val callerId: String,
        val lastLogout: String,
    ) {
        /**
         * Returns the date of the first exp:YYYY-MM-DD match in the comment, or null when there is
         * none; any later markers are ignored.
         */
        val expiry: String?
            get() = EXP.find(comment)?.groupValues?.get(1)
        /** Commentaire lisible (sans le marqueur d'échéance). */
        val label: String
            get() = EXP.replace(comment, "").trim()
    }

    /**
     * Missing properties become empty strings, except profile, which falls back to default.
     * disabled is true only for the exact string "true".
     */
    suspend fun subscribers(): Result<List<Subscriber>> = repo.listTable("/ppp/secret").map { rows ->
        rows.map {
            Subscriber(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                profile = it["profile"] ?: "default",
                disabled = it["disabled"] == "true",
                comment = it["comment"].orEmpty(),
                callerId = it["caller-id"].orEmpty(),
                lastLogout = it["last-logged-out"].orEmpty()
            )
        }
    }

    /**
     * These three return raw rows without parsing, so callers read keys such as name or interface
     * directly.
     */
    suspend fun active() = repo.listTable("/ppp/active")
    suspend fun profiles() = repo.listTable("/ppp/profile")
    suspend fun servers() = repo.listTable("/interface/pppoe-server/server")

    suspend fun save(
        id: String?, name: String, password: String, profile: String,
        comment: String, expiry: String?, callerId: String
    ): Result<Unit> = runCatching {
        // Validation runs inside runCatching, so a bad name or date becomes a failed Result before
        // anything is sent to the router.
        require(name.matches(Regex("^[A-Za-z0-9._@-]{2,64}$"))) { "Identifiant invalide (lettres, chiffres, . _ @ -)." }
        if (!expiry.isNullOrBlank()) {
            require(expiry.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) { "Échéance au format AAAA-MM-JJ." }
        }
        // The comment is rebuilt with withExpiry, so a blank expiry strips any existing marker and
        // a new expiry replaces the old one.
        val params = mutableMapOf(
            "name" to name,
            "profile" to profile.ifBlank { "default" },
            "service" to "pppoe",
            "comment" to withExpiry(comment, expiry),
            "caller-id" to callerId.trim()
        )
        // Le mot de passe n'est envoyé que s'il est renseigné ou à la création
        // (laisser vide = ne pas le changer en édition).
        if (password.isNotBlank() || id == null) params["password"] = password
        // A null id means creation. getOrThrow turns a router error into the returned failure, and
        // the scheduler step is then skipped.
        if (id == null) repo.addRow("/ppp/secret", params).getOrThrow()
        else repo.setRow("/ppp/secret", id, params).getOrThrow()
        // Une échéance implique qu'un planificateur vienne la faire respecter.
        if (!expiry.isNullOrBlank()) ensureExpiryScheduler()
    }

    /** Active / suspend un abonné (la suspension coupe aussi sa session). */
    suspend fun setEnabled(s: Subscriber, on: Boolean): Result<Unit> = runCatching {
        // Disabling the secret does not end a session that is already established, which is why a
        // kick follows when switching off.
        repo.setRow("/ppp/secret", s.id, mapOf("disabled" to if (on) "no" else "yes")).getOrThrow()
        if (!on) kick(s.name)
    }

    /** Renouvelle : nouvelle échéance + réactivation. */
    suspend fun renew(s: Subscriber, date: String): Result<Unit> = runCatching {
        // The comment and the disabled flag go in a single set call, so the subscriber gets the
        // new date and is reactivated together.
        repo.setRow(
            "/ppp/secret", s.id,
            mapOf("comment" to withExpiry(s.comment, date), "disabled" to "no")
        ).getOrThrow()
        // Called after every renewal, which relies on ensureExpiryScheduler being safe to repeat.
        ensureExpiryScheduler()
    }

    suspend fun delete(s: Subscriber): Result<Unit> = runCatching {
        // Sessions are removed first, while the secret and its name still exist.
        kick(s.name)
        repo.removeRow("/ppp/secret", s.id).getOrThrow()
    }

    /**
     * Finds the active sessions whose name matches and removes each one by its .id. A failed
     * listing gives nothing to remove, and the Result of each removal is not inspected.
     */
    suspend fun kick(name: String) {
        repo.listTable("/ppp/active", where = mapOf("name" to name)).getOrNull()
            ?.mapNotNull { it[".id"] }?.forEach { repo.removeRow("/ppp/active", it) }
    }

    /** Crée un profil PPPoE (limite de débit, adresse locale, pool distant). */
    suspend fun addProfile(name: String, rate: String, localAddress: String, pool: String): Result<Unit> = runCatching {
        require(name.isNotBlank()) { "Nom requis." }
        val params = mutableMapOf("name" to name.trim())
        if (rate.isNotBlank()) params["rate-limit"] = rate.trim()
        if (localAddress.isNotBlank()) params["local-address"] = localAddress.trim()
        if (pool.isNotBlank()) params["remote-address"] = pool.trim()
        // Blank inputs are left out, so the router keeps its own defaults for them; only-one is
        // always set, which limits each account to one session.
        params["only-one"] = "yes"
        repo.addRow("/ppp/profile", params).getOrThrow()
    }

    /**
     * Active le service : pool d'adresses + profil + serveur PPPoE sur une
     * interface donnée + masquerade pour la sortie.
     */
    suspend fun enableServer(iface: String): Result<Unit> = runCatching {
        // Each resource is looked up by name and created only when it is absent, so calling
        // enableServer again does not duplicate the pool or the profile.
        val poolName = "jpc-pppoe-pool"
        if (repo.listTable("/ip/pool", where = mapOf("name" to poolName))
                .getOrNull().isNullOrEmpty()
        ) repo.addRow("/ip/pool", mapOf("name" to poolName, "ranges" to "10.10.0.10-10.10.0.250")).getOrThrow()

        val profileName = "jpc-pppoe"
        if (repo.listTable("/ppp/profile", where = mapOf("name" to profileName))
                .getOrNull().isNullOrEmpty()
        ) {
            repo.addRow(
                "/ppp/profile",
                mapOf(
                    "name" to profileName, "local-address" to "10.10.0.1", "remote-address" to poolName,
                    "dns-server" to "8.8.8.8,1.1.1.1", "only-one" to "yes"
                )
            ).getOrThrow()
        }

        // A server already bound to the same interface is only re-enabled, not re-created, and its
        // other settings stay as they are.
        val existing = servers().getOrNull()?.firstOrNull { it["interface"] == iface }
        if (existing == null) {
            repo.addRow(
                "/interface/pppoe-server/server",
                mapOf(
                    "service-name" to "jpc-pppoe", "interface" to iface,
                    "default-profile" to profileName, "authentication" to "pap,chap,mschap1,mschap2",
                    "one-session-per-host" to "yes", "disabled" to "no"
                )
            ).getOrThrow()
        } else {
            existing[".id"]?.let {
                repo.setRow("/interface/pppoe-server/server", it, mapOf("disabled" to "no")).getOrThrow()
            }
        }

        // Masquerade pour que les abonnés sortent vers Internet.
        val nat = repo.listTable("/ip/firewall/nat").getOrNull().orEmpty()
        // The NAT rule is recognised by its source range and action, not by its comment, so an
        // equivalent rule added by hand also counts.
        if (nat.none { it["src-address"] == "10.10.0.0/24" && it["action"] == "masquerade" }) {
            repo.addRow(
                "/ip/firewall/nat",
                mapOf(
                    "chain" to "srcnat", "src-address" to "10.10.0.0/24",
                    "action" to "masquerade", "comment" to "jpc-pppoe"
                )
            ).getOrThrow()
        }
    }

    /**
     * (Ré)installe le planificateur qui coupe les abonnés à échéance.
     * Rejouable : si le script a changé, le remet à jour et réactive le planificateur.
     */
    suspend fun ensureExpiryScheduler() {
        // The scheduler is found by its fixed name. If the lookup fails, the code falls through
        // and adds a new scheduler.
        val existing = repo.listTable("/system/scheduler", where = mapOf("name" to SCHED))
            .getOrNull()?.firstOrNull()
        if (existing != null) {
            // Only a script change triggers an update, and that update also re-enables the
            // scheduler. An unchanged but disabled scheduler stays disabled.
            if (existing["on-event"] != EXPIRY_SCRIPT)
                existing[".id"]?.let {
                    repo.setRow("/system/scheduler", it, mapOf("on-event" to EXPIRY_SCRIPT, "disabled" to "no")).getOrThrow()
                }
            return
        }
        repo.addRow(
            "/system/scheduler",
            mapOf(
                "name" to SCHED, "interval" to "1h", "start-time" to "startup",
                "on-event" to EXPIRY_SCRIPT, "comment" to "ObteLin PPPoE echeances"
            )
        ).getOrThrow()
    }

    /**
     * EXPIRY_SCRIPT first normalises the router date. When the character at index 4 is not a dash,
     * it reads the clock value as a month abbreviation, day and year, looks up the month number,
     * zero-pads it and rebuilds year-month-day. It then compares dates as YYYYMMDD integers,
     * taking the digits at offsets 4–7, 9–10 and 12–13 after the exp: marker. Only strictly
     * earlier dates disable the secret and remove its sessions, so the expiry day itself still
     * passes.
     */
    companion object {
        const val SCHED = "jpc-pppoe-exp"
        /**
         * Shared by Subscriber and withExpiry; the script finds the same marker by searching for
         * the literal exp: text.
         */
        val EXP = Regex("exp:(\\d{4}-\\d{2}-\\d{2})")

        /** Ajoute (ou remplace) l'échéance "exp:AAAA-MM-JJ" dans le commentaire. */
        fun withExpiry(comment: String, date: String?): String {
            // base strips every marker. With a blank date the result is just the trimmed base.
            // With an empty base, the final trim drops the leading space, leaving only exp:date.
            val base = EXP.replace(comment, "").trim()
            return if (date.isNullOrBlank()) base else "$base exp:$date".trim()
        }

        /**
         * Script du planificateur RouterOS : désactive les abonnés dont
         * la date d'échéance est dépassée et coupe leur session.
         * (Tous les $ sont échappés en \$ : Kotlin ne doit pas interpoler
         * les variables $sym de RouterOS.)
         */
        val EXPIRY_SCRIPT =
            (":local d [/system clock get date]; " +
            ":if ([:pick \$d 4] != \"-\") do={" +
                ":local mo (\"jan\",\"feb\",\"mar\",\"apr\",\"may\",\"jun\",\"jul\",\"aug\",\"sep\",\"oct\",\"nov\",\"dec\"); " +
                ":local m ([:find \$mo [:pick \$d 0 3]] + 1); :local ms [:tostr \$m]; " +
                ":if (\$m < 10) do={:set ms (\"0\" . \$m)}; " +
                ":set d ([:pick \$d 7 11] . \"-\" . \$ms . \"-\" . [:pick \$d 4 6])" +
            "}; " +
            ":local today [:tonum ([:pick \$d 0 4] . [:pick \$d 5 7] . [:pick \$d 8 10])]; " +
            ":foreach s in=[/ppp secret find where disabled=no comment~\"exp:\"] do={" +
                ":local c [/ppp secret get \$s comment]; " +
                ":local p [:find \$c \"exp:\"]; " +
                ":local e [:tonum ([:pick \$c (\$p + 4) (\$p + 8)] . [:pick \$c (\$p + 9) (\$p + 11)] . [:pick \$c (\$p + 12) (\$p + 14)])]; " +
                ":if (\$e < \$today) do={" +
                    ":local n [/ppp secret get \$s name]; " +
                    "/ppp secret set \$s disabled=yes; " +
                    ":do {/ppp active remove [find where name=\$n]} on-error={}; " +
                    ":log info (\"jpc-pppoe: abonnement echu \" . \$n)" +
                "}" +
            "}"
            )
    }
}
