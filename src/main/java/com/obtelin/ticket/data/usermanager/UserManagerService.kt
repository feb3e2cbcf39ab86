/*
 * Drives the router's User Manager package through a repository, for two command layouts: one
 * rooted at /user-manager and one at /tool/user-manager. status() works out which layout answers
 * and whether the local hotspot authenticates through RADIUS against the router itself. Callers
 * pass the returned Flavor back into the read, write and generate methods, and base() turns it
 * into a command path. generate() wraps user creation between reserveTickets and releaseTickets,
 * so only the users actually created keep their credit. linkHotspot() writes the local router
 * entry, the RADIUS client and every hotspot profile, and gives the entry and the client the same
 * random secret.
 */
package com.obtelin.ticket.data.usermanager

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.secureRandomIndex

/**
 * Service « User Manager » (hotspot multi-clients) – gère à la fois le paquet
 * RouterOS v7 (racine `/user-manager`) et le paquet v5 (`/tool/user-manager`).
 */
class UserManagerService(private val repo: RouterRepository) {

    /**
     * Flavor is chosen by status(); NONE still resolves to the /user-manager paths in base().
     */
    enum class Flavor { V7, V5, NONE }

    data class Status(
        val flavor: Flavor,
        val enabled: Boolean,
        /** Vrai si le hotspot s'authentifie via RADIUS (user-manager local). */
        val hotspotLinked: Boolean,
        val detail: String = "",
    )

    /** Limitations d'un profil de tickets (laisser vide = pas de limite). */
    data class Limitation(
        val rateRx: String = "",
        val rateTx: String = "",
        val uptime: String = "",
        val transfer: String = "",
    )

    /**
     * Flavor is decided by which listing succeeds: any non-null result from /user-manager wins,
     * even an empty list; otherwise a successful /tool/user-manager/user listing gives V5, and
     * anything else gives NONE.
     */
    suspend fun status(): Status {
        // v7 expose /user-manager ; v5 expose /tool/user-manager.
        val v7 = repo.listTable("/user-manager").getOrNull()
        val flavor = when {
            v7 != null -> Flavor.V7
            repo.listTable("/tool/user-manager/user").isSuccess -> Flavor.V5
            else -> Flavor.NONE
        }
        val enabled = when (flavor) {
            // Only the first row's "enabled" field counts, compared with the string "true"; an
            // empty table gives false.
            Flavor.V7 -> v7?.firstOrNull()?.get("enabled") == "true"
            Flavor.V5 -> true // présence des chemins = paquet installé
            Flavor.NONE -> false
        }
        // Hotspot relié = le service hotspot interroge le user-manager local (127.0.0.1).
        val radiusLinked = repo.listTable("/radius").getOrNull().orEmpty().any {
            // An entry counts only if it targets the loopback address, names hotspot somewhere in
            // its service text (substring match) and is not disabled; a failed listing becomes
            // empty and so gives false.
            it["address"] == "127.0.0.1" &&
                (it["service"] ?: "").contains("hotspot") && it["disabled"] != "true"
        }
        /**
         * One hotspot profile with use-radius set is enough, but both this and a matching RADIUS
         * entry are needed for hotspotLinked.
         */
        val useRadius = repo.listTable("/ip/hotspot/profile").getOrNull().orEmpty()
            .any { p -> p["use-radius"] == "true" }
        val hotspotLinked = radiusLinked && useRadius
        val detail = if (flavor == Flavor.NONE)
            "Paquet User Manager absent : installez-le (System › Packages) puis redémarrez le routeur." else ""
        return Status(flavor, enabled, hotspotLinked, detail)
    }

    /**
     * Every flavor other than V5, including NONE, resolves to the /user-manager root.
     */
    private fun base(f: Flavor) = if (f == Flavor.V5) "/tool/user-manager" else "/user-manager"

    // --- lectures ---------------------------------------------------------

    suspend fun users(f: Flavor) = repo.listTable("${base(f)}/user")
    suspend fun profiles(f: Flavor) = repo.listTable("${base(f)}/profile")

    /** v7 uniquement : profils de limitation + liens profil→limitation + liens user→profil. */
    suspend fun limitations() = repo.listTable("/user-manager/limitation")
    suspend fun profileLimitations() = repo.listTable("/user-manager/profile-limitation")
    suspend fun userProfiles() = repo.listTable("/user-manager/user-profile")

    /** Sessions actives. */
    suspend fun sessions(f: Flavor) = repo.listTable(
        if (f == Flavor.V5) "/tool/user-manager/session"
        else "/user-manager/session",
    )

    /**
     * The flag is inverted: on writes disabled=no and off writes disabled=yes.
     */
    suspend fun setUserEnabled(f: Flavor, id: String, on: Boolean) =
        repo.setRow("${base(f)}/user", id, mapOf("disabled" to if (on) "no" else "yes"))

    suspend fun deleteUser(f: Flavor, id: String) =
        repo.removeRow("${base(f)}/user", id)

    /** Crée un utilisateur (et l'associe à un profil si fourni). */
    suspend fun addUser(
        f: Flavor,
        name: String,
        password: String,
        profile: String?,
        sharedUsers: Int = 1,
        comment: String = "",
    ): Result<Unit> = runCatching {
        // runCatching turns this failed require, and any getOrThrow below, into a failed Result
        // instead of a thrown exception.
        require(name.isNotBlank()) { "Nom d'utilisateur requis." }
        // V5 rows use username and a fixed customer, and send shared-users only above 1; V7 rows
        // use name and always send shared-users clamped to at least 1, so 0 becomes "1".
        if (f == Flavor.V5) {
            repo.addRow("/tool/user-manager/user", buildMap {
                put("customer", "admin")
                put("username", name)
                put("password", password)
                if (sharedUsers > 1) put("shared-users", sharedUsers.toString())
                if (comment.isNotBlank()) put("comment", comment)
            }).getOrThrow()
            if (!profile.isNullOrBlank()) {
                // v5 : il faut le .id de l'utilisateur juste créé.
                val id = repo.listTable("/tool/user-manager/user",
                    mapOf("username" to name)).getOrThrow().firstOrNull()?.get(".id")
                // If the lookup by username returns no row, the profile step is skipped without
                // error and the user stays without a profile.
                if (id != null) repo.runCommand("/tool/user-manager/user/create-and-activate-profile", mapOf(
                    "numbers" to id, "customer" to "admin", "profile" to profile,
                )).getOrThrow()
            }
        } else {
            repo.addRow("/user-manager/user", buildMap {
                put("name", name)
                put("password", password)
                put("shared-users", sharedUsers.coerceAtLeast(1).toString())
                if (comment.isNotBlank()) put("comment", comment)
            }).getOrThrow()
            if (!profile.isNullOrBlank()) {
                // V7 links user and profile by name through a separate user-profile row; if this
                // add fails, the user already exists but the whole Result is a failure.
                repo.addRow("/user-manager/user-profile", mapOf(
                    "user" to name, "profile" to profile,
                )).getOrThrow()
            }
        }
    }

    /**
     * Fabrique [count] tickets (User Manager) d'un coup : réserve les crédits
     * serveur avant et restitue ceux non consommés. [onProgress] rapporte le
     * nombre créé. Retourne la liste utilisateur/mot de passe créés.
     */
    suspend fun generate(
        f: Flavor, count: Int, prefix: String, length: Int, samePassword: Boolean,
        profile: String?, sharedUsers: Int, onProgress: (Int) -> Unit = {},
    ): List<Pair<String, String>> {
        // With no active router this throws instead of returning a Result.
        val router = repo.getActiveRouter()
            ?: error("Aucun routeur actif")
        // The count is clamped, so 0 becomes 1 and 800 becomes 500; all credit arithmetic below
        // uses want, not count.
        val want = count.coerceIn(1, 500)
        val granted = repo.reserveTickets(router, want).getOrThrow()
        // A partial grant is handed back in full before failing, so the reservation is all or
        // nothing.
        if (granted < want) {
            repo.releaseTickets(router, granted)
            error(if (granted > 0) "Il vous reste $granted ticket(s) ce mois-ci avec votre abonnement."
                  else "Vous avez utilisé tous les tickets inclus dans votre abonnement ce mois-ci.")
        }
        val out = ArrayList<Pair<String, String>>()
        try {
            // Names are read from either field to cover V7 name and V5 username rows; a failed
            // listing gives an empty set.
            val existing = users(f).getOrNull().orEmpty().mapNotNull { it["name"] ?: it["username"] }.toHashSet()
            var guard = 0
            // The guard allows 20 draws per wanted ticket, so 10 tickets allow 200 draws;
            // collisions and successes both use up draws, so the loop can end short.
            while (out.size < want && guard++ < want * 20) {
                // The digits after the prefix are clamped to 3..12 for the username and 4..12 for
                // the password; with length 2 the username gets 3 digits and the password 4.
                val user = prefix + randomDigits(length.coerceIn(3, 12))
                // A colliding name uses up a draw but no credit, because nothing is added to out.
                if (user in existing) continue               // pas de doublon (jamais d'écrasement)
                val pass = if (samePassword) user else randomDigits(length.coerceIn(4, 12))
                addUser(f, user, pass, profile, sharedUsers, comment = "acme-um").getOrThrow()
                // Recording each new name stops one batch from issuing the same random name twice.
                existing += user
                out += user to pass
                onProgress(out.size)
            }
        } catch (t: Throwable) {
            // Échec en cours de route : restituer les tickets non consommés
            // puis propager l'erreur.
            if (out.size < want) repo.releaseTickets(router, want - out.size)
            // Credit for users already created stays consumed; only want - out.size is released
            // before the error goes up.
            throw t
        }
        // For example, want 10 with the guard used up after 8 users releases 2 credits and returns
        // the 8 pairs.
        if (out.size < want) repo.releaseTickets(router, want - out.size)
        return out
    }

    /**
     * Profil de tickets (v7) : crée le profil, puis ses limitations si
     * renseignées (un seul profil-limitation) et le lien.
     */
    suspend fun addProfile(
        name: String, validity: String, price: String, limit: Limitation,
    ): Result<Unit> = runCatching {
        require(name.isNotBlank()) { "Nom du profil requis." }
        // The profile name is also used as name-for-users, and validity starts counting at first
        // authentication.
        repo.addRow("/user-manager/profile", buildMap {
            put("name", name)
            put("name-for-users", name)
            if (validity.isNotBlank()) put("validity", validity)
            if (price.isNotBlank()) put("price", price)
            put("starts-when", "first-auth")
        }).getOrThrow()
        // One non-blank field is enough to create the limitation; blank fields are left out of its
        // row.
        val hasLimit = listOf(limit.rateRx, limit.rateTx, limit.uptime, limit.transfer)
            .any { it.isNotBlank() }
        if (hasLimit) {
            // The limitation name comes from the profile name, so profile "1h" gives "lim-1h", and
            // the link row refers to both by name.
            val lim = "lim-$name"
            repo.addRow("/user-manager/limitation", buildMap {
                put("name", lim)
                if (limit.rateRx.isNotBlank()) put("rate-limit-rx", limit.rateRx)
                if (limit.rateTx.isNotBlank()) put("rate-limit-tx", limit.rateTx)
                if (limit.uptime.isNotBlank()) put("uptime-limit", limit.uptime)
                if (limit.transfer.isNotBlank()) put("transfer-limit", limit.transfer)
            }).getOrThrow()
            repo.addRow(
                "/user-manager/profile-limitation",
                mapOf("profile" to name, "limitation" to lim),
            ).getOrThrow()
        }
    }

    /**
     * Only the profile row is removed; the limitation and link rows that addProfile created are
     * left in place.
     */
    suspend fun deleteProfile(f: Flavor, id: String) =
        repo.removeRow("${base(f)}/profile", id)

    // --- relier le hotspot au user-manager local --------------------------

    /**
     * Active le serveur user-manager local et pointe le hotspot dessus via RADIUS
     * (secret aléatoire, router 127.0.0.1, hotspot → use-radius). Idempotent.
     */
    suspend fun linkHotspot(): Result<Unit> = runCatching {
        // Each call makes a new secret from six random digits, a fixed text and six more digits;
        // both the router entry and the RADIUS client below are written with it.
        val secret = randomDigits(6) + "acme" + randomDigits(6)
        // Serveur user-manager actif.
        repo.runCommand("/user-manager/set", mapOf("enabled" to "yes")).getOrThrow()
        // user-manager/router localhost → secret.
        val routers = repo.listTable("/user-manager/router").getOrNull().orEmpty()
        // The local router entry is found by loopback address, not by name; an existing entry only
        // has its secret replaced.
        val localRouter = routers.firstOrNull { it["address"] == "127.0.0.1" }
        if (localRouter == null) {
            repo.addRow("/user-manager/router", mapOf(
                "name" to "acme-local", "address" to "127.0.0.1", "shared-secret" to secret,
            )).getOrThrow()
        } else {
            localRouter[".id"]?.let {
                repo.setRow("/user-manager/router", it, mapOf("shared-secret" to secret)).getOrThrow()
            }
        }
        // RADIUS local côté routeur (service hotspot).
        val radius = repo.listTable("/radius").getOrNull().orEmpty()
            .firstOrNull { it["address"] == "127.0.0.1" }
        // The RADIUS client is likewise matched by loopback address alone and created for the
        // hotspot service if absent.
        if (radius == null) {
            repo.addRow("/radius", mapOf(
                "service" to "hotspot", "address" to "127.0.0.1",
                "secret" to secret, "comment" to "acme User Manager",
            )).getOrThrow()
        } else {
            radius[".id"]?.let {
                // Existing services are kept and hotspot is added once, so "login,ppp" becomes
                // "login,ppp,hotspot" and "hotspot,login" stays the same; the entry is also
                // re-enabled.
                val services = (radius["service"].orEmpty().split(",")
                    .filter { s -> s.isNotBlank() } + "hotspot").distinct().joinToString(",")
                repo.setRow("/radius", it, mapOf(
                    "service" to services, "secret" to secret, "disabled" to "no",
                )).getOrThrow()
            }
        }
        // Tous les profils hotspot interrogent RADIUS.
        repo.listTable("/ip/hotspot/profile").getOrThrow().forEach { p ->
            p[".id"]?.let { repo.setRow("/ip/hotspot/profile", it, mapOf("use-radius" to "yes")).getOrThrow() }
        }
    }

    companion object {
        /**
         * Each character is '0' shifted by secureRandomIndex(10), repeated n times; these strings
         * feed usernames, passwords and the RADIUS secret.
         */
        fun randomDigits(n: Int): String = buildString {
            repeat(n) { append('0' + secureRandomIndex(10)) }
        }
    }
}
