/*
 * Opens, lists and revokes temporary support accounts on a router through RouterOps, which reads
 * tables as rows of string maps and adds, sets, removes or runs commands on them. Opening a pass
 * reads the router clock, picks an unused name and ensures the role's group exists. It then adds a
 * one-shot scheduler whose script logs the user out and deletes both the user and itself, and only
 * then adds the user. grants and logins read the user, active-session and scheduler tables, and
 * revoke deletes the same records directly. Each user is tied to its close-out task by a scheduler
 * name derived from the user name.
 */
package com.obtelin.ticket.data.assist

import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.platform.secureRandomIndex
import kotlinx.datetime.LocalDateTime
import kotlin.text.Regex

/**
 * « Accès assistance » du mode télégestion : ouvrir un accès
 * temporaire nommé `jpc-aide-<nombre>` (groupe dédié par rôle + fermeture
 * automatique via le planificateur du routeur), auditer les connexions
 * admin et les refermer.
 */
class RemoteAssist(private val ops: RouterOps) {

    /** Crée ou met à jour le groupe du rôle (policies dérivées du groupe `full`). */
    private suspend fun ensureGroup(role: AssistRole) {
        val groups = ops.rows("/user/group")
        // If there is no group named full, or it has no policy, this is empty and policy() falls
        // back to its built-in list.
        val fullPolicy = groups.find { it["name"] == "full" }?.get("policy") ?: ""
        val row = mapOf(
            "policy" to policy(role, fullPolicy),
            "comment" to "ObteLin : ${role.label}",
        )
        val existing = groups.find { it["name"] == role.group }
        val id = existing?.get(".id")
        // A group without an .id is added with its name; otherwise set updates only policy and
        // comment.
        if (id == null) {
            ops.add("/user/group", row + ("name" to role.group)).getOrThrow()
        } else {
            ops.set("/user/group", id, row).getOrThrow()
        }
    }

    /** Ouvre un accès assistance temporaire. `minutes` ∈ 5..10080. */
    suspend fun open(role: AssistRole, minutes: Int, note: String = ""): AssistPass {
        // The range runs from five minutes to seven days (10080 minutes).
        require(minutes in 5..10_080) { "durée invalide" }

        // Heure du routeur
        val clock = ops.rows("/system/clock").firstOrNull() ?: emptyMap()

        val users = ops.rows("/user").mapNotNull { it["name"] }.toSet()
        var name: String
        // Retries until the name is not taken by any existing user.
        do {
            name = "jpc-aide-${1000 + secureRandomIndex(9000)}"
        } while (name in users)

        // Fermeture automatique : planificateur one-shot au moment voulu
        val clockDate = clock["date"].orEmpty()
        val clockTime = clock["time"].orEmpty()
        // The clock is parsed before anything is written, so an unreadable clock fails with
        // nothing created on the router.
        val now: LocalDateTime = TempAccess.parseRouterDateTime(clockDate, clockTime)
            ?: error("horloge du routeur illisible : impossible de programmer la fermeture automatique")
        val closeAt = TempAccess.plusMinutes(now, minutes)
        // The scheduler date is written in the router's own format; a slash in the clock date
        // selects the slash form.
        val slash = clockDate.contains('/')
        // An interval of 0s makes the scheduler fire once, at its start date and time.
        val sched = mapOf(
            "start-date" to TempAccess.formatRouterDate(closeAt, slash),
            "start-time" to TempAccess.formatRouterTime(closeAt),
            "interval" to "0s",
        )

        // The group must exist before the user that references it is added.
        ensureGroup(role)
        val password = random(10)
        // Only letters, digits, spaces and _ . , ' @ ( ) - are kept, up to 40 characters. For
        // example, `Tech "X"; urgent` becomes `Tech X urgent`.
        val cleanNote = note.replace(Regex("[^A-Za-z0-9 _.,'@()-]"), "").take(40)

        // The scheduler goes in first so the user never exists without its close-out; if this add
        // fails, no user is created.
        ops.add("/system/scheduler", sched + mapOf(
            "name" to schedulerName(name),
            "on-event" to closeScript(name),
            "comment" to "ObteLin : fin de l'assistance $name",
        )).getOrThrow()
        val created = ops.add("/user", mapOf(
            "name" to name,
            "password" to password,
            "group" to role.group,
            "comment" to "ObteLin assistance" + if (cleanNote.isNotBlank()) " : $cleanNote" else "",
        ))
        // The results of the cleanup removals are ignored; the original failure is rethrown just
        // below.
        created.onFailure {
            // On ne laisse pas un planificateur orphelin pointant vers rien
            ops.rows("/system/scheduler")
                .filter { it["name"] == schedulerName(name) }
                .forEach { it[".id"]?.let { id -> ops.remove("/system/scheduler", id) } }
        }
        created.getOrThrow()

        return AssistPass(
            user = name, password = password, role = role, minutes = minutes,
            closesAt = "${sched["start-date"]} ${sched["start-time"]}",
        )
    }

    /** Accès assistance ouverts (utilisateurs jpc-aide-*) + leur fermeture auto. */
    suspend fun grants(): List<AssistGrant> {
        val scheds = ops.rows("/system/scheduler")
        // Maps each user name to its number of active sessions; absent names count as 0 further
        // down.
        val connected = ops.rows("/user/active").groupingBy { it["name"].orEmpty() }.eachCount()

        return ops.rows("/user")
            .filter { it["name"].orEmpty().startsWith("jpc-aide-") }
            .map { u ->
                val name = u["name"].orEmpty()
                // A user with no matching scheduler reports "sans fermeture programmée"; role is
                // null when the group matches no AssistRole.
                val sc = scheds.find { it["name"] == schedulerName(name) }
                val role = AssistRole.entries.find { it.group == u["group"] }
                // note is the comment text after "ObteLin assistance" with " : " dropped, and is
                // empty when that marker is absent.
                AssistGrant(
                    user = name,
                    role = role,
                    closesAt = sc?.let {
                        "${it["start-date"].orEmpty()} ${it["start-time"].orEmpty()}".trim()
                    } ?: "sans fermeture programmée",
                    note = u["comment"].orEmpty().substringAfter("ObteLin assistance", "").removePrefix(" : "),
                    online = connected[name] ?: 0,
                )
            }
    }

    /** Ferme brutalement l'accès : déconnexion, utilisateur et planificateur. */
    suspend fun revoke(user: String): String {
        // This check keeps revoke limited to support accounts.
        require(user.startsWith("jpc-aide-")) { "seuls les accès d'assistance peuvent être révoqués ici" }
        // Logout failures are swallowed so the removals still run. A failed user removal throws,
        // and scheduler removal results are ignored.
        ops.rows("/user/active")
            .filter { it["name"] == user }
            .forEach { s ->
                s[".id"]?.let { runCatching { ops.run("/user/active/request-logout", mapOf("numbers" to it)) } }
            }
        ops.rows("/user").filter { it["name"] == user }
            .forEach { it[".id"]?.let { id -> ops.remove("/user", id).getOrThrow() } }
        ops.rows("/system/scheduler")
            .filter { it["name"] == schedulerName(user) }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/scheduler", id) } }
        return "accès $user fermé"
    }

    /** Sessions admin actives (/user/active), pour l'audit. */
    suspend fun logins(): List<AdminLogin> =
        ops.rows("/user/active").map {
            AdminLogin(
                name = it["name"].orEmpty(),
                address = it["address"].orEmpty(),
                via = it["via"].orEmpty(),
                since = it["when"].orEmpty(),
            )
        }

    companion object {
        const val PREFIX = "jpc-aide-"

        /** Durées proposées au technicien (en minutes). */
        val DURATIONS: List<Pair<Int, String>> =
            listOf(30 to "30 min", 60 to "1 h", 240 to "4 h", 1_440 to "24 h")

        /**
         * For example, jpc-aide-4821 gives jpc-aide-fin-4821; open, grants and revoke all find the
         * scheduler by this name.
         */
        fun schedulerName(user: String) = "jpc-aide-fin-" + user.removePrefix(PREFIX)

        /** Script planifié : déconnexion puis suppression de l'utilisateur et du planificateur. */
        fun closeScript(user: String): String =
            ":do { /user active request-logout [find name=\"$user\"] } on-error={}; " +
                "/user remove [find name=\"$user\"]; " +
                ":log info \"obtelin: assistance $user terminee\"; " +
                "/system scheduler remove [find name=\"${schedulerName(user)}\"]"

        /** Policies du groupe `full` ; celles hors du rôle sont préfixées par "!". */
        fun policy(role: AssistRole, fullPolicy: String): String {
            // Any "!" is stripped, so every policy of full counts as a base name before it is
            // sorted into allowed or denied.
            val all = fullPolicy.split(',').map { it.trim().removePrefix("!") }.filter { it.isNotBlank() }
                .ifEmpty { listOf("local", "telnet", "ssh", "ftp", "reboot", "read", "write", "policy",
                    "test", "winbox", "password", "web", "sniff", "sensitive", "api", "romon") }
            val allowed = all.filter { role.allow.contains(it) }
            val denied = all.filter { !role.allow.contains(it) }.map { "!$it" }
            // For example, with full = "read,write,!reboot" and a role allowing read only, the
            // result is "read,!write,!reboot".
            return (allowed + denied).joinToString(",")
        }

        private fun random(n: Int): String {
            val abc = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            return buildString { repeat(n) { append(abc[secureRandomIndex(abc.length)]) } }
        }

        /**
         * Message prêt à partager au technicien : identifiants, adresses et fin de
         * validité. [addresses] = paires (libellé, adresse).
         */
        fun shareText(identity: String, p: AssistPass, addresses: List<Pair<String, String>>): String =
            buildString {
                appendLine("Accès d'assistance ObteLin — routeur « $identity »")
                appendLine("Rôle : ${p.role.label}")
                appendLine("Identifiant : ${p.user}")
                // The password appears in clear text in the shared message.
                appendLine("Mot de passe : ${p.password}")
                addresses.forEach { (how, addr) -> appendLine("$how : $addr") }
                // closesAt is in router local time, as written into the scheduler.
                appendLine("Valable jusqu'à ${p.closesAt} (heure du routeur), puis supprimé automatiquement.")
            }
    }
}
