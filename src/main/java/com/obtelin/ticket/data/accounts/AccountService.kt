/*
 * Manages named hotspot accounts on a RouterOS router through RouterOps, keeping each account's
 * settings in the comment of its own `acc-<name>` profile. list reads user and profile rows and
 * decodes each account back into an AccountSpec. save validates the spec, builds the account
 * profile (and its `-fup` twin) from the chosen base plan, then writes the user, so the profile
 * exists before the user points at it. The end scheduler, the shared FUP and monthly schedulers,
 * and the site-filter scope follow, because refreshSchedulers reads the profiles back from the
 * router. Writes end by removing active sessions so changes apply on the next login.
 */
package com.obtelin.ticket.data.accounts

import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import kotlinx.datetime.LocalDateTime

// Préfixe des comptes.
const val ACC_PREFIX = "acc-"

// Marqueur commun des comptes.
const val ACC_MARK = "compte@hotspot.example"

/**
 * Comptes clients nommés.
 *
 * Un compte = un utilisateur hotspot + son profil, écrits et relus par ce
 * module :
 *
 *  - utilisateur : nom = l'identifiant, mot de passe en clair, profil
 *    `acc-<nom>`, commentaire lisible (date, et ` m:` suivi des adresses
 *    MAC retenues), e-mail de signature du module ;
 *  - profil `acc-<nom>` : réglages du forfait de base, verrouillage des
 *    appareils dans l'`on-login`, vitesse saisie, `shared-users`, et la
 *    description du compte encodée dans le commentaire ;
 *  - profil `acc-<nom>-fup` : même profil, `rate-limit` réduit ;
 *  - évaluateur FUP (`jpc-acc-fup`) : bascule sur le profil réduit un
 *    compte qui dépasse son seuil ; la recharge rend le profil normal ;
 *  - remise mensuelle (`jpc-acc-mois`) : compteurs à zéro le 1er du mois ;
 *  - fin définitive : planificateur `jpc-acc-fin-<nom>` qui désactive le
 *    compte et chasse ses sessions à la date dite.
 */
class AccountService(private val ops: RouterOps) {

    companion object {
        /**
         * Fixed names let refreshSchedulers find and replace the single shared instance of each
         * scheduler instead of adding copies.
         */
        const val FUP_SCHED = "jpc-acc-fup"
        const val MONTH_SCHED = "jpc-acc-mois"

        /**
         * Trimmed account names must be 2 to 40 letters, digits, dots, underscores, `@` or
         * hyphens; validate enforces this before anything is written.
         */
        private val NAME = Regex("^[A-Za-z0-9._@-]{2,40}$")
        /**
         * A number with an optional decimal part and k/M/G suffix, optionally followed by `/` and
         * a second such value, e.g. `512k` or `2M/4M`.
         */
        private val RATE = Regex("^\\d+(\\.\\d+)?[kKmMgG]?(/\\d+(\\.\\d+)?[kKmMgG]?)?$")
        /**
         * Six colon-separated hex pairs; dash-separated input passes only after normMac has turned
         * dashes into colons.
         */
        private val MAC = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
        /**
         * The only base-plan settings copied into an account profile; save also drops blank
         * values, and name, id and comment are never copied from the plan.
         */
        private val PROFILE_KEYS = listOf(
            "idle-timeout", "keepalive-timeout", "status-autorefresh",
            "shared-users", "rate-limit", "add-mac-cookie",
            "mac-cookie-timeout", "address-list", "transparent-proxy",
            "on-login", "on-logout", "parent-queue", "open-status-page",
            "session-timeout", "address-pool", "incoming-filter",
            "outgoing-filter",
        )

        // ── encodage/décodage pur ──

        fun profileOf(name: String): String =
            "acc-" + Regex("[^A-Za-z0-9._-]").replace(name, "-").take(40)

        /** Liste d'adresses propre à un compte pourvu de sites bloqués. */
        fun addressListOf(name: String): String =
            "jpc-acc-" + Regex("[^A-Za-z0-9._-]").replace(name, "-").take(40)

        /**
         * Same sanitizing as profileOf and addressListOf: every character outside `A-Za-z0-9._-`
         * becomes `-`, then 40 characters are kept, so `jo@x` gives `jpc-acc-fin-jo-x`; setEnd
         * uses it for the scheduler name and inside the scheduler's own removal command.
         */
        fun endSchedOf(name: String): String =
            "jpc-acc-fin-" + Regex("[^A-Za-z0-9._-]").replace(name, "-").take(40)

        /**
         * A blank rate is valid and means no override; save then keeps the base plan's
         * `rate-limit`.
         */
        fun validRate(r: String): Boolean = r.isBlank() || RATE.matches(r.trim())
        /**
         * For example ` aa-bb-cc-dd-ee-ff` becomes `AA:BB:CC:DD:EE:FF`, so differently typed MACs
         * compare equal.
         */
        fun normMac(m: String): String = m.trim().uppercase().replace('-', ':')

        /**
         * Writes space-separated `k=v` tokens after a fixed prefix, which decode reads back with
         * decodeValue; optional tokens are left out when null or false. A blank plan is written as
         * `-`, because a token needs a non-empty value. Example: plan `p1`, FIRST mode, 2 devices,
         * FUP 5.0 at `512k/1M` gives `… base=p1 k=CLIENT dm=FIRST d=2 fup=5:512k/1M`. Blocked
         * categories are sorted and joined with dots so the value stays one token.
         */
        fun encode(s: AccountSpec): String {
            val b = StringBuilder()
            b.append("ObteLin compte ${s.name} base=${s.plan.ifBlank { "-" }}")
            b.append(" k=${s.kind.name} dm=${s.deviceMode.name} d=${s.devices}")
            if (s.lifetime) b.append(" vie=1")
            s.until?.let { b.append(" fin=$it") }
            s.fupGb?.let { b.append(" fup=${trimNum(it)}:${s.fupRate}") }
            if (s.monthlyReset) b.append(" mois=1")
            if (s.blocked.isNotEmpty()) b.append(" bl=${s.blocked.sorted().joinToString(".")}")
            s.uptimeMinutes?.let { b.append(" t=$it") }
            s.dataMb?.let { b.append(" v=$it") }
            return b.toString()
        }

        /**
         * Drops a zero fraction, so 5.0 gives `5` while 2.5 stays `2.5`.
         */
        private fun trimNum(d: Double): String =
            if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()

        /**
         * Rebuilds a spec from a profile's comment, on-login script and rate-limit. Missing or
         * unknown tokens fall back to plan "", kind CLIENT, 1 device, SIMULTANEOUS mode and FUP
         * rate `512k/1M`. The MAC list is not taken from the comment: it is read from the `:local
         * allow "…"` literal that deviceScript writes into on-login. refreshSchedulers passes
         * empty strings for everything but the comment, since it needs only the comment tokens.
         */
        fun decode(
            name: String,
            password: String,
            comment: String,
            onLogin: String,
            rate: String,
        ): AccountSpec {
            // `5:512k/1M` splits at the first colon into threshold 5.0 and rate `512k/1M`; with no
            // colon the rate part is empty and the default applies.
            val fup: String? = decodeValue(comment, "fup")
            return AccountSpec(
                name = name,
                password = password,
                plan = decodeValue(comment, "base")?.takeIf { it != "-" } ?: "",
                kind = decodeValue(comment, "k")
                    ?.let { v -> AccountKind.entries.find { it.name == v } }
                    ?: AccountKind.CLIENT,
                lifetime = decodeValue(comment, "vie") == "1",
                until = decodeValue(comment, "fin"),
                rate = rate,
                devices = decodeValue(comment, "d")?.toIntOrNull() ?: 1,
                deviceMode = decodeValue(comment, "dm")
                    ?.let { v -> DeviceMode.entries.find { it.name == v } }
                    ?: DeviceMode.SIMULTANEOUS,
                macs = Regex(""":local allow "([^"]*)"""").find(onLogin)
                    ?.groupValues?.get(1)?.split(',')
                    ?.map { it.trim() }?.filter { it.isNotBlank() }
                    ?: emptyList(),
                uptimeMinutes = decodeValue(comment, "t")?.toLongOrNull(),
                dataMb = decodeValue(comment, "v")?.toLongOrNull(),
                fupGb = fup?.substringBefore(':')?.toDoubleOrNull(),
                fupRate = fup?.substringAfter(':', "")?.takeIf { it.isNotBlank() }
                    ?: "512k/1M",
                monthlyReset = decodeValue(comment, "mois") == "1",
                blocked = decodeValue(comment, "bl")
                    ?.split('.')?.filter { it.isNotBlank() }?.toSet()
                    ?: emptySet(),
            )
        }

        /** Le morceau d'`on-login` qui verrouille les appareils — greffé
         * après le code de base du forfait. */
        fun deviceScript(s: AccountSpec): String = when (s.deviceMode) {
            // Adds no script; the simultaneous-device limit comes only from `shared-users`, which
            // save sets.
            DeviceMode.SIMULTANEOUS -> ""
            // On login, the session's MAC is searched for in the comma-joined allow string; when
            // `:find` returns no number, that user's session for this MAC is removed and logged.
            // `on-error` keeps the script running if the removal fails.
            DeviceMode.LIST ->
                "{:local mac \$\"mac-address\"; :local allow \"${
                    s.macs.joinToString(",") { normMac(it) }
                }\"; :if ([:typeof [:find \$allow \$mac]] != \"num\") do={" +
                    ":do {/ip hotspot active remove [find where user=\"\$user\" " +
                    "and mac-address=\$mac]} on-error={}; " +
                    ":log info (\"jpc-lock: appareil non autorise \" . \$mac . \" pour \$user\")}}"
            // Remembers devices in the user comment after ` m:`. A known MAC passes; otherwise the
            // text after ` m:` is counted as an array, and under the limit (clamped 1 to 20) the
            // MAC is appended, with ` m:` for the first and `,` afterwards. Example with 2
            // devices: comment `x m:AA:…:01` counts 1, so a second MAC is added, and a third new
            // MAC sees 2 and its session is removed. list parses the same suffix.
            DeviceMode.FIRST ->
                "{:local mac \$\"mac-address\"; " +
                    ":local id [/ip hotspot user find where name=\"\$user\"]; " +
                    ":local c [/ip hotspot user get \$id comment]; " +
                    ":if ([:typeof [:find \$c \$mac]] != \"num\") do={" +
                    ":local p [:find \$c \" m:\"]; :local n 0; " +
                    ":if ([:typeof \$p] = \"num\") do={" +
                    ":set n [:len [:toarray [:pick \$c (\$p + 3) [:len \$c]]]]}; " +
                    ":if (\$n < ${s.devices.coerceIn(1, 20)}) do={" +
                    ":if (\$n = 0) do={/ip hotspot user set \$id " +
                    "comment=(\$c . \" m:\" . \$mac)} " +
                    "else={/ip hotspot user set \$id comment=(\$c . \",\" . \$mac)}} " +
                    "else={:do {/ip hotspot active remove [find where user=\"\$user\" " +
                    "and mac-address=\$mac]} on-error={}; " +
                    ":log info (\"jpc-lock: appareil refuse \" . \$mac . \" pour \$user\")}}}"
        }.replace("¤", "$")

        /** L'`on-login` de base débarrassé du bloc que nous y greffons. */
        fun baseOnLogin(onLogin: String): String {
            // save joins the device block to the base script with `; `, so cutting at the earliest
            // of these two markers removes any block already present and keeps blocks from
            // stacking; with neither marker the whole script is kept.
            val cut = listOf("; {:local mac", "; [:local mac")
                .map { onLogin.indexOf(it) }.filter { it >= 0 }.minOrNull()
            return if (cut == null) onLogin else onLogin.substring(0, cut)
        }

        /** Script de l'évaluateur FUP (toutes les minutes) : bascule sur le
         * profil `-fup` chaque compte dont le seuil est dépassé et coupe sa
         * session. */
        fun fupScript(rules: Map<String, Long>): String {
            // Builds a RouterOS array from profile name to byte threshold, e.g.
            // `{"acc-ana"=5368709120}`. For each active session it adds the user's stored counters
            // to the live session counters and, at or above the threshold, moves the user to the
            // `-fup` profile and removes the session, so the reduced rate applies on reconnect. A
            // `-fup` profile is never a key, so a throttled user is not checked again.
            val table = rules.entries.joinToString(";") { "\"${it.key}\"=${it.value}" }
            return (":local rules {$table}; :foreach a in=[/ip hotspot active find] do={" +
                ":local n [/ip hotspot active get \$a user]; " +
                ":local u [/ip hotspot user find where name=\$n]; :if ([:len \$u] > 0) do={" +
                ":local p [/ip hotspot user get \$u profile]; :local q (\$rules->\$p); " +
                ":if ([:typeof \$q] = \"num\") do={:local b (" +
                "[/ip hotspot user get \$u bytes-in] + [/ip hotspot user get \$u bytes-out] + " +
                "[/ip hotspot active get \$a bytes-in] + [/ip hotspot active get \$a bytes-out]); " +
                ":if (\$b >= \$q) do={/ip hotspot user set \$u profile=(\$p . \"-fup\"); " +
                "/ip hotspot active remove \$a; :log info (\"jpc-fup: \" . \$n . \" vitesse reduite\")}}}}")
                .replace("¤", "$")
        }

        /** Script de la remise à zéro mensuelle (le 1er du mois vers 00h05). */
        fun monthScript(names: List<String>): String {
            // Account names become a RouterOS string array, e.g. `{"ana";"bo"}`.
            val list = names.joinToString(";") { "\"$it\"" }
            // Takes characters 4–6 as the day for a `mmm/dd/yyyy` clock date, or 8–10 when
            // character 4 is `-` as in `yyyy-mm-dd`. The script runs daily, but only on day `01`
            // does it reset counters and strip a trailing `-fup` from the profile; the length
            // check above 4 keeps the pick in range.
            return (":local d [/system clock get date]; :local day [:pick \$d 4 6]; " +
                ":if ([:pick \$d 4] = \"-\") do={:set day [:pick \$d 8 10]}; " +
                ":if (\$day = \"01\") do={:foreach n in={$list} do={" +
                ":local u [/ip hotspot user find where name=\$n]; " +
                ":if ([:len \$u] > 0) do={" +
                "/ip hotspot user reset-counters \$u; " +
                ":local p [/ip hotspot user get \$u profile]; :local l [:len \$p]; " +
                ":if (\$l > 4 and [:pick \$p (\$l - 4) \$l] = \"-fup\") do={" +
                "/ip hotspot user set \$u profile=[:pick \$p 0 (\$l - 4)]}; " +
                ":log info (\"jpc-mois: \" . \$n . \" remis a zero\")}}}").replace("¤", "$")
        }

        // ── décodage du commentaire ────────────────────

        /** Valeur d'un jeton k=v du commentaire. */
        private fun decodeValue(comment: String, k: String): String? =
            Regex("(?:^| )$k=(\\S+)").find(comment)?.groupValues?.get(1)

        /** Décode une durée RouterOS (`1w2d3:04:05`, `1h30m`, `00:10:00`,
         * `45s`) en secondes. null si aucune unité reconnue. */
        private fun secs(v: String?): Long? {
            // Example: `1w2d3:04:05` gives 3·3600+4·60+5 = 11045 from the clock part, plus 604800
            // and 172800 from the units, for 788645 seconds; `1h30m` gives 5400.
            val t = v?.trim().orEmpty()
            if (t.isBlank()) return null
            var s = 0L
            var any = false
            Regex("""(\d+):(\d{2}):(\d{2})""").find(t)?.let { m ->
                any = true
                s += m.groupValues[1].toLong() * 3600 +
                    m.groupValues[2].toLong() * 60 + m.groupValues[3].toLong()
            }
            // The clock part is removed first so its digits are not read again as unit values.
            val rest = t.replace(Regex("""\d+:\d{2}:\d{2}"""), "")
            for (m in Regex("""(\d+)([wdhms])""").findAll(rest)) {
                any = true
                val n = m.groupValues[1].toLong()
                s += n * when (m.groupValues[2]) {
                    "w" -> 604800; "d" -> 86400; "h" -> 3600; "m" -> 60; else -> 1
                }
            }
            // Returns null rather than 0 when nothing was recognised, so callers can tell an
            // unreadable value from a zero duration.
            return if (any) s else null
        }

        /**
         * Matches a `yyyy-mm-dd hh:mm:ss` timestamp only at the start of the text; list reads it
         * as the end time, and save uses it to detect dated comments.
         */
        private val ISO = Regex("""^(\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2})""")
    }

    // ── lecture ───────────────────────────────────────────────────────

    private fun off(r: Map<String, String>) =
        r["disabled"] == "true" || r["disabled"] == "yes"

    /** Les comptes nommés : ceux du module (profil `acc-*` ou e-mail de
     * signature) et les utilisateurs reconnus par leur commentaire, triés
     * par nom. */
    suspend fun list(): List<NamedAccount> {
        // Profiles are indexed by name so each user can be joined to its profile without another
        // router read.
        val profiles = ops.rows("/ip/hotspot/user/profile").associateBy { it["name"].orEmpty() }
        // Keeps named, non-default users that carry the module's e-mail, an `acc-` profile, or a
        // comment with one of the prefixes save writes.
        val users = ops.rows("/ip/hotspot/user").filter { u ->
            val c = u["comment"].orEmpty()
            u["name"] != null && u["default"] != "true" && (
                u["email"] == "compte@vendor.example" ||
                    u["profile"].orEmpty().startsWith("acc-") ||
                    c.startsWith("up-acc") || c.startsWith("acc-vie"))
        }
        return users.map { u ->
            val name = u["name"]!!
            val profile = u["profile"].orEmpty()
            val own = profile.startsWith("acc-")
            // A throttled user on `acc-ana-fup` is decoded from `acc-ana`, the profile that holds
            // the real settings; the profile itself is the fallback.
            val pBase = profiles[profile.removeSuffix("-fup")] ?: profiles[profile]
            val c = u["comment"].orEmpty()
            // Only users on the module's own profile, with that profile present, are decoded;
            // others get a spec built from the user's own limits, with the profile as the plan.
            val spec = if (own && pBase != null)
                decode(name, u["password"].orEmpty(),
                    pBase["comment"].orEmpty(), pBase["on-login"].orEmpty(),
                    pBase["rate-limit"].orEmpty())
            else {
                // Compte reconnu par signature : limites lues sur l'utilisateur.
                val up = secs(u["limit-uptime"])?.let { it / 60 }?.takeIf { it > 0 }
                // Bytes become whole megabytes, so 1073741824 gives 1024; absent or zero limits,
                // like an uptime of 0 minutes, become null.
                val data = u["limit-bytes-total"]?.toLongOrNull()
                    ?.takeIf { it > 0 }?.let { it / (1024 * 1024) }
                AccountSpec(name = name, password = u["password"].orEmpty(),
                    plan = profile, rate = "", uptimeMinutes = up, dataMb = data)
            }
            // The end time is a leading timestamp, either directly or after a `jpx ` prefix;
            // otherwise it is null.
            val end = ISO.find(c)?.groupValues?.get(1)
                ?: ISO.find(c.removePrefix("jpx "))?.groupValues?.get(1)
            // Expired means the comment starts with `jpx `, throttled means a `-fup` profile, and
            // remembered MACs are the entries after ` m:` that match MAC; an unparsable uptime
            // counts as 0 seconds.
            NamedAccount(
                u[".id"].orEmpty(), name, u["password"].orEmpty(), profile, c, spec,
                u["uptime"].orEmpty(),
                secs(u["uptime"]) ?: 0L,
                (u["bytes-in"]?.toLongOrNull() ?: 0L) +
                    (u["bytes-out"]?.toLongOrNull() ?: 0L),
                off(u), end,
                c.startsWith("jpx "),
                profile.endsWith("-fup"),
                c.substringAfter(" m:", "").split(',')
                    .map { it.trim() }.filter { MAC.matches(it) },
                own,
            )
        }.sortedBy { it.name }
    }

    // ── écriture ──────────────────────────────────────────────────────

    /** Contrôle d'un compte avant écriture (message lisible en français). */
    fun validate(s: AccountSpec, existing: NamedAccount?, taken: Collection<String>) {
        // Every check uses require, so the first failure throws IllegalArgumentException carrying
        // the French message.
        val name = s.name.trim()
        require(NAME.matches(name)) {
            "identifiant invalide (2 à 40 caractères : lettres, chiffres, . _ - @)"
        }
        require(s.password.isNotEmpty()) { "mot de passe vide" }
        // A name may already exist only when the account being edited has that name, so renaming
        // onto another user fails.
        require(name !in taken || existing?.name == name) { "« $name » existe déjà" }
        require(validRate(s.rate)) { "vitesse invalide : ${s.rate} (ex. 2M/4M)" }
        s.fupGb?.let {
            // validRate accepts blank, so a reduced FUP rate must also be non-blank, and the
            // threshold must be above 0.
            require(it > 0 && validRate(s.fupRate) && s.fupRate.isNotBlank()) {
                "FUP : seuil en Go et vitesse réduite (ex. 512k/1M)"
            }
        }
        // LIST mode needs at least one MAC, each valid after normalisation.
        require(s.deviceMode != DeviceMode.LIST ||
            (s.macs.isNotEmpty() && s.macs.all { MAC.matches(normMac(it)) })) {
            "indiquez au moins une adresse MAC valide (AA:BB:CC:DD:EE:FF)"
        }
        // The same 1–20 range that deviceScript and shared-users clamp to.
        require(s.devices in 1..20) { "appareils : 1 à 20" }
        // The `yyyy-mm-dd` shape is checked and the date must exist; setEnd later splits the date
        // into numbers.
        s.until?.let { u -> require(Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(u) && runCatching {
            val (y, m, d) = u.split('-').map { it.toInt() }
            LocalDateTime(y, m, d, 0, 0, 0)
        }.isSuccess) {
            "date de fin invalide (AAAA-MM-JJ)" } }
        // Only a lifetime account may have no base plan.
        require(s.lifetime || s.plan.isNotBlank()) {
            "choisissez un forfait de base ou « à vie »"
        }
    }

    /**
     * Crée ou modifie un compte : profil `acc-<nom>` (et `-fup`),
     * utilisateur, fin définitive, évaluateurs et listes d'adresses. Rend
     * le message de confirmation prêt à afficher.
     */
    suspend fun save(spec: AccountSpec, existing: NamedAccount? = null): String {
        // MACs are normalised and de-duplicated before validation, so `aa-bb-…` and `AA:BB:…`
        // count as one device.
        val s = spec.copy(name = spec.name.trim(),
            macs = spec.macs.map { normMac(it) }.distinct())
        // The names taken are read fresh from the router for the duplicate check.
        val users = ops.rows("/ip/hotspot/user").mapNotNull { it["name"] }
        validate(s, existing, users)
        val profiles = ops.rows("/ip/hotspot/user/profile")
        // A missing plan throws IllegalStateException before anything is written; a lifetime
        // account without a plan starts from `default`, or from nothing if that profile is absent.
        val base = if (s.plan.isNotBlank())
            profiles.find { it["name"] == s.plan }
                ?: error("forfait « ${s.plan} » introuvable sur le routeur")
        else
            profiles.find { it["name"] == "default" } ?: emptyMap()
        val pName = profileOf(s.name)

        // Profil « acc-<nom> » : config du forfait + verrouillage + compteur.
        val row = PROFILE_KEYS.mapNotNull { k -> base[k]?.takeIf { it.isNotBlank() }?.let { k to it } }
            .toMap().toMutableMap()
        // A non-blank rate overrides the plan's `rate-limit`.
        if (s.rate.isNotBlank()) row["rate-limit"] = s.rate.trim()
        // In LIST mode this is the MAC count, otherwise the device count, clamped 1 to 20; three
        // listed MACs give `3`.
        row["shared-users"] = (if (s.deviceMode == DeviceMode.LIST) s.macs.size else s.devices)
            .coerceIn(1, 20).toString()
        // Lifetime accounts drop the plan's on-login; otherwise the plan's script comes first, and
        // the device block is joined with the `; ` that baseOnLogin searches for.
        row["on-login"] = listOf(
            if (s.lifetime) "" else baseOnLogin(base["on-login"].orEmpty()),
            deviceScript(s),
        ).filter { it.isNotBlank() }.joinToString("; ")
        // Only accounts with blocked categories get their own address list.
        if (s.blocked.isNotEmpty()) row["address-list"] = addressListOf(s.name)
        row["comment"] = encode(s)
        upsertProfile(profiles, pName, row)

        val fupName = "$pName-fup"
        // Removing the FUP threshold deletes the `-fup` profile, using the profile list read
        // above.
        if (s.fupGb == null) {
            existing?.let { ops.set("/ip/hotspot/user", it.id, mapOf("profile" to pName)).getOrThrow() }
            profiles.find { it["name"] == fupName }?.get(".id")
                ?.let { ops.remove("/ip/hotspot/user/profile", it) }
        } else {
            // The FUP profile copies the account row with a reduced rate and its own comment, so
            // its comment is not an encoded spec.
            upsertProfile(profiles, fupName, row + mapOf(
                "rate-limit" to s.fupRate.trim(),
                "comment" to "ObteLin FUP de ${s.name}"))
        }

        // Utilisateur.
        val today = clockIso()?.substring(0, 10)?.replace("-", ".").orEmpty()
        // The note keeps only letters, digits, spaces, `_`, `.` and `-`, up to 30 characters.
        val note = Regex("[^A-Za-z0-9 _.-]").replace(s.note, "").take(30)
        val prev = existing?.comment.orEmpty()
        // A new account gets a prefix, the router date as `yyyy.mm.dd`, and the note. Switching to
        // lifetime from a dated, `jpx ` or `up-` comment gives `acc-vie-…`, and leaving lifetime
        // from an `acc-vie` comment gives `up-acc-…`; otherwise the comment is kept. The date part
        // is empty when the router clock can't be read.
        val c = if (existing == null) {
            (if (s.lifetime) "acc-vie-$today-" else "up-acc-$today-") + note
        } else if (s.lifetime && (ISO.containsMatchIn(prev) || prev.startsWith("jpx ")
                || prev.startsWith("up-"))) {
            "acc-vie-$today-$note"
        } else if (!s.lifetime && prev.startsWith("acc-vie")) {
            "up-acc-$today-$note"
        } else prev
        // Remembered MACs after ` m:` are kept only in FIRST mode, the only mode that reads them.
        val comment = if (s.deviceMode != DeviceMode.FIRST) c.substringBefore(" m:") else c

        // A limit of `0` means no limit; 90 minutes is written as `90m`, and 100 MB as 104857600
        // bytes.
        val urow = buildMap {
            put("name", s.name)
            put("password", s.password)
            put("profile", pName)
            put("email", "compte@vendor.example")
            put("limit-uptime", s.uptimeMinutes?.takeIf { it > 0 }?.let { "${it}m" } ?: "0")
            put("limit-bytes-total",
                s.dataMb?.takeIf { it > 0 }?.let { (it * 1024 * 1024).toString() } ?: "0")
            put("mac-address", "00:00:00:00:00:00")
            put("comment", comment)
            // An expired account, or one whose comment marks it as such, is re-enabled when saved.
            if (existing != null && (existing.expired || prev.startsWith("jpx ")))
                put("disabled", "no")
        }
        // On a rename the old profiles are dropped only after the user points to the new one, so
        // dropProfiles sees them unused; sessions are then removed so the new settings apply.
        if (existing != null) {
            ops.set("/ip/hotspot/user", existing.id, urow).getOrThrow()
            if (existing.name != s.name && existing.own) dropProfiles(existing.name)
            kick(existing.name)
        } else ops.add("/ip/hotspot/user", urow).getOrThrow()

        // Also removes the scheduler kept under the old name.
        setEnd(s.name, s.until, existing?.name)
        // Runs after the profiles are written, because it rebuilds both scripts from the router's
        // current profiles.
        refreshSchedulers()
        // The previous list name is passed only on a rename.
        SiteFilter(ops).setScope(addressListOf(s.name), s.blocked,
            existing?.name?.takeIf { it != s.name }?.let(::addressListOf))

        // The summary joins its parts with ` · `, e.g. `… · forfait p1 · vitesse 2M/4M · 2
        // appareil(s) en même temps`.
        return buildList {
            add("compte « ${s.name} » ${if (existing == null) "créé" else "modifié"} (${s.kind.label})")
            add(if (s.lifetime) "à vie" else "forfait ${s.plan}")
            s.until?.let { add("jusqu'au $it") }
            add("vitesse ${s.rate.ifBlank { base["rate-limit"].orEmpty().ifBlank { "illimitée" } }}")
            add(when (s.deviceMode) {
                DeviceMode.LIST -> "${s.macs.size} appareil(s) précis"
                DeviceMode.FIRST -> "verrouillé sur ${s.devices} appareil(s)"
                else -> "${s.devices} appareil(s) en même temps"
            })
            s.fupGb?.let { add("FUP ${trimNum(it)} Go → ${s.fupRate}") }
            if (s.monthlyReset) add("remise à zéro le 1er du mois")
            if (s.blocked.isNotEmpty()) add("${s.blocked.size} catégorie(s) de sites bloquée(s)")
        }.joinToString(" · ")
    }

    /** Supprime le compte, ses profils, ses sessions, ses planificateurs
     * et ses listes d'adresses. Rend le message de confirmation. */
    suspend fun delete(a: NamedAccount): String {
        // Order: sessions, then the user, then the profiles, which dropProfiles removes only once
        // no user refers to them; the schedulers are rebuilt last.
        kick(a.name)
        ops.remove("/ip/hotspot/user", a.id).getOrThrow()
        if (a.own) dropProfiles(a.name)
        setEnd(a.name, null, null)
        refreshSchedulers()
        SiteFilter(ops).dropScope(addressListOf(a.name))
        return "compte « ${a.name} » supprimé"
    }

    /**
     * Recharger : remet les compteurs à zéro, rend le profil normal à un
     * compte sous FUP, oublie au besoin les appareils retenus, réactive un
     * expiré (commentaire redaté au jour) et chasse les sessions.
     */
    suspend fun recharge(a: NamedAccount, forgetDevices: Boolean = false): String {
        // Counters are reset even when the user row itself needs no change.
        ops.run("/ip/hotspot/user/reset-counters", mapOf("numbers" to a.id))
        // Only fields that change are sent, and nothing is written when the map stays empty.
        buildMap<String, String> {
            if (a.throttled) put("profile", a.profile.removeSuffix("-fup"))
            if (forgetDevices && a.comment.contains(" m:"))
                put("comment", a.comment.substringBefore(" m:"))
            // This later `comment` replaces any MAC-stripped one, so recharging an expired account
            // also drops its remembered devices; a lifetime account gets `acc-vie-` plus the
            // router date as `yyyy.mm.dd`.
            if (a.expired) {
                put("disabled", "no")
                val pre = if (a.spec.lifetime) "acc-vie-" else "up-acc-"
                val d = clockIso()?.substring(0, 10)?.replace("-", ".").orEmpty()
                put("comment", pre + d)
            }
        }.takeIf { it.isNotEmpty() }?.let { ops.set("/ip/hotspot/user", a.id, it).getOrThrow() }
        // Sessions are removed so the normal profile and the reset counters take effect on the
        // next login.
        kick(a.name)
        return "« ${a.name} » rechargé" +
            (if (a.throttled) " · pleine vitesse rendue" else "") +
            (if (forgetDevices) " · appareils oubliés" else "")
    }

    /** Suspendre / réactiver (désactivation + chasse de session). */
    suspend fun setDisabled(a: NamedAccount, disabled: Boolean): String {
        // Accepts `yes` and `no`; off in list reads both `yes` and `true` as disabled.
        ops.set("/ip/hotspot/user", a.id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
        // Sessions are removed only when suspending; reactivating leaves them in place.
        if (disabled) kick(a.name)
        return "« ${a.name} » ${if (disabled) "suspendu" else "réactivé"}"
    }

    /**
     * Removes every active session whose user has this name, one removal call per session.
     */
    suspend fun kick(name: String) {
        ops.rows("/ip/hotspot/active").filter { it["user"] == name }
            .forEach { it[".id"]?.let { id -> ops.remove("/ip/hotspot/active", id) } }
    }

    // ── internes ──────────────────────────────────────────────────────

    private suspend fun upsertProfile(
        profiles: List<Map<String, String>>,
        name: String,
        row: Map<String, String>,
    ) {
        // The `.id` comes from the snapshot the caller read; `name` is sent only on add, because
        // set targets the row by id.
        val id = profiles.find { it["name"] == name }?.get(".id")
        if (id != null) ops.set("/ip/hotspot/user/profile", id, row).getOrThrow()
        else ops.add("/ip/hotspot/user/profile", row + ("name" to name)).getOrThrow()
    }

    /** Supprime les profils du compte s'il n'est utilisé par personne. */
    private suspend fun dropProfiles(name: String) {
        // After a rename, the old user may still be the only one on these profiles, so removal
        // waits until no user refers to either one.
        val p = profileOf(name)
        val used = ops.rows("/ip/hotspot/user").any {
            it["profile"] == p || it["profile"] == "$p-fup"
        }
        if (used) return
        // Removes the normal profile and its `-fup` twin together.
        ops.rows("/ip/hotspot/user/profile")
            .filter { it["name"] == p || it["name"] == "$p-fup" }
            .forEach { it[".id"]?.let { id -> ops.remove("/ip/hotspot/user/profile", id) } }
    }

    /** Heure du routeur (« yyyy-MM-dd HH:mm:ss »). */
    private suspend fun clockIso(): String? {
        // Null when the clock row is missing or its date and time can't be parsed; callers then
        // use an empty date.
        val c = ops.rows("/system/clock").firstOrNull() ?: return null
        val t = TempAccess.parseRouterDateTime(c["date"].orEmpty(), c["time"].orEmpty()) ?: return null
        return TempAccess.formatRouterDate(t, false) + " " + TempAccess.formatRouterTime(t)
    }

    /** Planificateur de fin définitive : à la date dite, l'accès se coupe
     * et les sessions sortent. */
    private suspend fun setEnd(name: String, until: String?, oldName: String?) {
        // Clears the schedulers for both the new and the old name before creating any, so a rename
        // leaves no stale end date.
        val names = setOfNotNull(endSchedOf(name), oldName?.let(::endSchedOf))
        ops.rows("/system/scheduler").filter { it["name"] in names }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/scheduler", id) } }
        // Passing no date only clears the scheduler, which is how delete uses it.
        if (until == null) return
        // A `/` in the router date selects the slashed date format, so `start-date` matches what
        // the router expects.
        val v6 = (ops.rows("/system/clock").firstOrNull()?.get("date").orEmpty()).contains('/')
        val (y, m, d) = until.split('-').map { it.toInt() }
        // A one-shot task (`0s` interval) that disables the user, removes the user's sessions,
        // logs, and then deletes itself.
        ops.add("/system/scheduler", mapOf(
            "name" to endSchedOf(name),
            "start-date" to TempAccess.formatRouterDate(LocalDateTime(y, m, d, 0, 0, 0), v6),
            "start-time" to "00:00:00",
            "interval" to "0s",
            "on-event" to "/ip hotspot user disable [find name=\"$name\"]; " +
                ":do {/ip hotspot active remove [find user=\"$name\"]} on-error={}; " +
                ":log info \"obtelin: fin de l'acces $name\"; " +
                "/system scheduler remove [find name=\"${endSchedOf(name)}\"]",
            "comment" to "ObteLin : fin de l'accès du compte $name",
        )).getOrThrow()
    }

    /** Répare l'évaluateur FUP et la remise mensuelle — état lu à chaque fois. */
    suspend fun refreshSchedulers() {
        // Only normal `acc-` profiles are read; `-fup` profiles carry no spec.
        val profiles = ops.rows("/ip/hotspot/user/profile")
            .filter { it["name"].orEmpty().startsWith("acc-") && !it["name"].orEmpty().endsWith("-fup") }
        val specs = profiles.map { it["name"]!! to decode("", "", it["comment"].orEmpty(), "", "") }
        // Gigabytes become bytes, so 5 gives 5368709120 and 1.5 gives 1610612736.
        val fup = specs.filter { it.second.fupGb != null }
            .associate { (p, s) -> p to (s.fupGb!! * 1024 * 1024 * 1024).toLong() }
        // Users on either the normal or the `-fup` profile of an account with monthly reset are
        // listed, so throttled users are reset too.
        val names = ops.rows("/ip/hotspot/user")
            .filter { u -> specs.any { (p, s) -> s.monthlyReset &&
                (u["profile"] == p || u["profile"] == "$p-fup") } }
            .mapNotNull { it["name"] }
        // One scheduler snapshot serves both updates.
        val sched = ops.rows("/system/scheduler")
        // Runs every minute from startup; with no FUP rules the scheduler is removed.
        putScheduler(sched, FUP_SCHED, if (fup.isNotEmpty()) fupScript(fup) else null,
            "1m", "startup", "ObteLin : FUP des comptes nommés")
        // Runs daily at 00:05, and the script itself acts only on the 1st; with no accounts to
        // reset the scheduler is removed.
        putScheduler(sched, MONTH_SCHED, if (names.isNotEmpty()) monthScript(names) else null,
            "1d", "00:05:00", "ObteLin : remise à zéro mensuelle des comptes")
    }

    /**
     * Creates, updates or removes one named scheduler so that it matches the desired script.
     */
    private suspend fun putScheduler(
        sched: List<Map<String, String>>,
        name: String,
        script: String?,
        interval: String,
        start: String,
        comment: String,
    ) {
        val id = sched.find { it["name"] == name }?.get(".id")
        // A null script means the scheduler is not wanted, so any existing one is removed.
        if (script == null) {
            if (id != null) ops.remove("/system/scheduler", id)
            return
        }
        // `disabled=no` re-enables a scheduler that was disabled by hand.
        val row = mapOf("interval" to interval, "on-event" to script,
            "comment" to comment, "disabled" to "no")
        // An update keeps the original start time; name and start time are sent only when adding.
        if (id != null) ops.set("/system/scheduler", id, row).getOrThrow()
        else ops.add("/system/scheduler", row + mapOf("name" to name, "start-time" to start)).getOrThrow()
    }
}
