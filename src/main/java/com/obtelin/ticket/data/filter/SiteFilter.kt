/*
 * Manages site blocking and per-service throttling on a RouterOS router through RouterOps. The
 * rule list is stored as pipe-delimited lines in one system script: rules() decodes it, setScope
 * and dropScope derive a new list, and save() validates it, removes duplicates, rewrites the
 * script and calls apply(). apply() first deletes every tagged filter, mangle, queue tree and
 * queue type, then rebuilds them all, so the script is the only state kept between calls. hits()
 * reads the packet counters back from the tagged firewall rows and sums them per category, action
 * and scope.
 */
package com.obtelin.ticket.data.filter

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.ensureLists
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides

/**
 * Filtrage des sites sur le routeur.
 *
 *  - Inventaire stocké dans le script RouterOS `jpc-filtre` (une règle par ligne
 *    dans `source=`), seule source de vérité.
 *  - Blocage : `reject` tcp-reset sur le tls-host (SNI) en chaîne forward, et drop
 *    de QUIC (UDP 443) pour chaque portée.
 *  - Ralentissement par service : marque de connexion sur le SNI, marque de paquets,
 *    puis file `queue tree` sous `global` avec un type de file PCQ (`pcq-rate`).
 *  - Toutes les règles posées portent le tag `jpc-flt`.
 */
class SiteFilter(private val ops: RouterOps) {

    enum class Action { BLOCK, SLOW }

    /**
     * rate only matters for SLOW and is checked by save(); scope is either ALL or the name of an
     * address list that is matched as src-address-list.
     */
    data class Rule(val category: String, val action: Action, val rate: String = "", val scope: String = "*")
    data class Hits(val category: String, val action: Action, val scope: String, val packets: Long)

    data class Category(val id: String, val label: String, val icon: String, val hosts: List<String>)

    companion object {
        const val SCRIPT = "jpc-filtre"
        const val TAG = "jpc-flt"
        const val ALL = "*"

        /**
         * A rule stores only the category id. decode() drops any rule whose id is not listed here,
         * and each host becomes its own tls-host matcher.
         */
        val CATEGORIES: List<Category> = listOf(
            Category("youtube", "YouTube", "▶", listOf("youtube.com", "*.youtube.com", "*.googlevideo.com", "*.ytimg.com", "youtu.be", "*.youtube-nocookie.com")),
            Category("tiktok", "TikTok", "🎵", listOf("tiktok.com", "*.tiktok.com", "*.tiktokcdn.com", "*.tiktokv.com", "*.ttwstatic.com", "*.byteoversea.com", "*.ibyteimg.com")),
            Category("facebook", "Facebook & Messenger", "📘", listOf("facebook.com", "*.facebook.com", "*.fbcdn.net", "*.fb.com", "*.messenger.com")),
            Category("instagram", "Instagram", "📷", listOf("instagram.com", "*.instagram.com", "*.cdninstagram.com")),
            Category("whatsapp", "WhatsApp", "💬", listOf("whatsapp.com", "*.whatsapp.com", "*.whatsapp.net")),
            Category("netflix", "Netflix", "🎬", listOf("netflix.com", "*.netflix.com", "*.nflxvideo.net", "*.nflximg.net", "*.nflxso.net")),
            Category("music", "Spotify & musique", "🎧", listOf("*.spotify.com", "*.scdn.co", "*.spotifycdn.com", "*.deezer.com", "*.dzcdn.net")),
            Category("updates", "Mises à jour Windows", "🪟", listOf("*.windowsupdate.com", "*.update.microsoft.com", "*.delivery.mp.microsoft.com", "*.dl.delivery.mp.microsoft.com")),
            Category("stores", "Téléchargement d'applications", "📲", listOf("play.googleapis.com", "*.gvt1.com", "*.cdn-apple.com", "*.mzstatic.com")),
            Category("games", "Jeux en ligne et téléchargements de jeux", "🎮", listOf("*.steamcontent.com", "*.steampowered.com", "*.epicgames.com", "*.playstation.net", "*.xboxlive.com")),
        )

        /**
         * Accepts a number with an optional decimal part and an optional k/M/G suffix, such as
         * "512k" or "1.5M". An empty rate fails, so a SLOW rule must carry one.
         */
        private val RATE = Regex("^\\d+(\\.\\d+)?[kKmMgG]?$")
        fun category(id: String) = CATEGORIES.firstOrNull { it.id == id }
        fun validRate(r: String) = RATE.matches(r.trim())
        fun scopeLabel(scope: String): String = when {
            scope == ALL -> "Tout le monde"
            scope.startsWith("jpc-acc-") -> "compte " + scope.removePrefix("jpc-acc-")
            scope.startsWith("jpc-plan-") -> "forfait " + scope.removePrefix("jpc-plan-")
            else -> "liste $scope"
        }

        // Encodage pur de l'inventaire.
        fun encode(rules: List<Rule>): String = buildString {
            // The header starts with "#", so decode() skips it.
            appendLine("# ObteLin filtrage des sites v1 (ne pas modifier a la main)")
            // Each line is category|ACTION|rate|scope. For example, Rule("youtube", SLOW, "2M",
            // "*") becomes "youtube|SLOW|2M|*". Any "|" inside a field would shift the fields on
            // decode.
            val body = rules.joinToString("\n") { "${it.category}|${it.action.name}|${it.rate}|${it.scope}" }
            append(body)
        }

        // Décodage pur de l'inventaire (ignore lignes vides, commentaires, lignes incomplètes, actions/catégories inconnues).
        fun decode(src: String): List<Rule> = src.lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { l ->
                val p = l.split('|')
                // Lines with fewer than four fields are dropped. Fields after the fourth are
                // ignored.
                if (p.size < 4) return@mapNotNull null
                val a = Action.entries.firstOrNull { it.name == p[1] } ?: return@mapNotNull null
                if (category(p[0]) == null) return@mapNotNull null
                // A blank scope is read back as ALL.
                Rule(p[0], a, p[2], p[3].ifBlank { ALL })
            }
    }

    /**
     * If the script is missing, decoding an empty string gives an empty list.
     */
    suspend fun rules(): List<Rule> =
        decode(ops.rows("/system/script").firstOrNull { it["name"] == SCRIPT }?.get("source") ?: "")

    /** (Dé)finit/retire l'ensemble de catégories bloquées pour UNE portée (écrase l'existant de cette portée). */
    suspend fun setScope(scope: String, blocked: Set<String>, oldScope: String? = null) {
        // Only BLOCK rules for this scope, or for oldScope when renaming, are replaced. SLOW rules
        // in the scope are kept.
        val cur = rules()
        val keep = cur.filterNot { it.action == Action.BLOCK && (it.scope == scope || (oldScope != null && it.scope == oldScope)) }
        // Unknown ids are dropped and the rest are sorted, so the same set always produces the
        // same order.
        val added = blocked.filter { category(it) != null }.sorted().map { Rule(it, Action.BLOCK, scope = scope) }
        val next = keep + added
        // The comparison ignores order. For example, if youtube is already blocked for "*" and
        // blocked is {"youtube"}, nothing is written. A rename, where oldScope is non-null, always
        // saves.
        if (next.toSet() == cur.toSet() && oldScope == null) return
        save(next)
    }

    /**
     * Removes both BLOCK and SLOW rules for the scope. If there are none, the router is not
     * touched.
     */
    suspend fun dropScope(scope: String) {
        val cur = rules()
        if (cur.none { it.scope == scope }) return
        save(cur.filterNot { it.scope == scope })
    }

    /** Liste d'adresses du forfait ; la crée et l'assigne si absente. */
    suspend fun scopeForPlan(profile: String): String {
        // Throws IllegalStateException if the hotspot profile does not exist.
        val p = ops.rows("/ip/hotspot/user/profile").firstOrNull { it["name"] == profile }
            ?: error("forfait « $profile » introuvable")
        // An address list already set on the profile is reused, whatever its name.
        val existing = p["address-list"].orEmpty()
        if (existing.isNotBlank()) return existing
        // Every character outside [A-Za-z0-9._-] becomes "-". For example, "Plan 5€" gives
        // "jpc-plan-Plan-5-".
        val list = "jpc-plan-" + profile.replace(Regex("[^A-Za-z0-9._-]"), "-")
        ops.set("/ip/hotspot/user/profile", p[".id"]!!, mapOf("address-list" to list)).getOrThrow()
        return list
    }

    /** Réécrit l'inventaire dans son script et (ré)applique aux règles. */
    suspend fun save(rules: List<Rule>): String {
        // Rates are checked before any router write, so a bad rate throws IllegalArgumentException
        // and changes nothing.
        rules.filter { it.action == Action.SLOW }.forEach {
            require(validRate(it.rate)) { "vitesse invalide pour ${category(it.category)?.label} : ${it.rate} (ex. 1M)" }
        }
        // Rate is not part of the key, so when the same category, action and scope appear twice,
        // the first rate wins.
        val clean = rules.distinctBy { Triple(it.category, it.action, it.scope) }
        val src = encode(clean)
        val sc = ops.rows("/system/script").firstOrNull { it["name"] == SCRIPT }
        if (sc == null) ops.add("/system/script", mapOf("name" to SCRIPT, "source" to src, "comment" to "ObteLin : règles de filtrage des sites")).getOrThrow()
        else ops.set("/system/script", sc[".id"]!!, mapOf("source" to src)).getOrThrow()
        // The script is written before the router rules are rebuilt. apply() starts from clear(),
        // so every call rebuilds entirely from the list it is given.
        apply(clean)
        val b = clean.count { it.action == Action.BLOCK }; val s = clean.count { it.action == Action.SLOW }
        return if (clean.isEmpty()) "filtrage retiré" else "filtrage appliqué : $b blocage(s), $s ralentissement(s)"
    }

    /**
     * An empty list clears every tagged object and leaves an empty inventory.
     */
    suspend fun removeAll(): String { save(emptyList()); return "filtrage des sites retiré" }

    suspend fun hits(): List<Hits> {
        val out = mutableListOf<Hits>()
        // Filter and mangle rows are scanned together because BLOCK counters are in filter and
        // SLOW counters are in mangle.
        for (r in (ops.rows("/ip/firewall/filter") + ops.rows("/ip/firewall/mangle"))) {
            val c = r["comment"] ?: ""
            // Rows tagged ":quic" and ":nofast" do not match either prefix and are skipped.
            val kind = when { c.startsWith("$TAG:block:") -> Action.BLOCK; c.startsWith("$TAG:slow:") -> Action.SLOW; else -> continue }
            // The packet-mark row also carries the slow prefix. Skipping it by action keeps each
            // SLOW rule's packets from being counted twice.
            if (r["action"] == "mark-packet") continue   // les règles de marque de paquets ne sont pas comptées
            // The category is the third colon-separated field of the comment. An empty
            // src-address-list counts as ALL.
            out += Hits(c.split(':').getOrElse(2) { "" }, kind, r["src-address-list"].orEmpty().ifBlank { ALL },
                r["packets"]?.toLongOrNull() ?: 0L)
        }
        // The per-host rows are summed. For example, youtube blocked for ALL gives six reject rows
        // but a single Hits entry.
        return out.groupBy { Triple(it.category, it.action, it.scope) }.map { (k, v) ->
            Hits(k.first, k.second, k.third, v.sumOf { it.packets })
        }
    }

    // ---- exécution ---------------------------------------------------------

    private suspend fun clear() {
        // Queue trees are removed before the queue types they reference. Types are matched by name
        // because they carry no tagged comment.
        for (path in listOf("/ip/firewall/filter", "/ip/firewall/mangle", "/queue/tree")) {
            for (r in ops.rows(path)) if ((r["comment"] ?: "").startsWith(TAG)) r[".id"]?.let { ops.remove(path, it) }
        }
        for (t in ops.rows("/queue/type")) if ((t["name"] ?: "").startsWith("$TAG-")) t[".id"]?.let { ops.remove("/queue/type", it) }
    }

    private suspend fun apply(rules: List<Rule>) {
        clear()
        if (rules.isEmpty()) return
        val filters = ops.rows("/ip/firewall/filter")
        // New filters are placed before the first static row. Repeated place-before on the same id
        // puts each new rule just above that row, so the rules keep their insertion order at the
        // top of the table.
        val topFilter = filters.firstOrNull { it["dynamic"] != "true" }?.get(".id")
        // Only an enabled, static fasttrack rule is used as an anchor.
        val fast = filters.firstOrNull { it["action"] == "fasttrack-connection" && it["disabled"] != "true" && it["dynamic"] != "true" }?.get(".id")
        val mangles = ops.rows("/ip/firewall/mangle")
        val topMangle = mangles.firstOrNull { it["dynamic"] != "true" }?.get(".id")

        // BLOCK : reject tcp-reset sur tls-host, puis DROP QUIC, et acceptation placée avant le fast-track.
        for (r in rules.filter { it.action == Action.BLOCK }) {
            // Every rule's category must exist in CATEGORIES, or this throws.
            val c = category(r.category)!!
            // One reject is added per host per scope. For example, facebook blocked for two scopes
            // adds ten rows.
            for (h in c.hosts) addFilter(scoped(mutableMapOf("chain" to "forward", "protocol" to "tcp", "dst-port" to "443", "tls-host" to h, "action" to "reject", "reject-with" to "tcp-reset", "comment" to "$TAG:block:${r.category}"), r.scope), topFilter)
        }
        // Scopes are taken from all rules, SLOW included. QUIC is therefore dropped for throttled
        // scopes as well, and their traffic falls back to TCP, where the SNI match applies.
        val blockedScopes = rules.map { it.scope }.distinct()
        // QUIC (UDP 443) coupé pour chaque portée présente dans les règles.
        for (sc in blockedScopes) addFilter(scoped(mutableMapOf("chain" to "forward", "protocol" to "udp", "dst-port" to "443", "action" to "drop", "comment" to "$TAG:quic"), sc), topFilter)
        // These accepts sit just above fasttrack, so established traffic in filtered scopes is
        // accepted there and never fast-tracked. This keeps it visible to the mangle rules and
        // queues. A list scope needs one rule for each direction.
        if (fast != null) for (sc in blockedScopes)
            if (sc == ALL) addFilter(mapOf("chain" to "forward", "connection-state" to "established,related", "action" to "accept", "comment" to "$TAG:nofast"), fast)
            else for (k in listOf("src-address-list", "dst-address-list"))
                addFilter(mapOf("chain" to "forward", "connection-state" to "established,related", k to sc, "action" to "accept", "comment" to "$TAG:nofast"), fast)

        // SLOW : marque de connexion par service → marque de paquets → file PCQ par dst-address sous global.
        val slow = rules.filter { it.action == Action.SLOW }
        if (slow.isEmpty()) return
        // Liste d'interfaces LAN (si connue) pour borner la marque de paquets ; un échec de création est ignoré.
        val s = ops.sides(); val lanList = if (s.lan.isEmpty()) null else { runCatching { ops.ensureLists(s) }; s.lanList }
        // The index makes the marks unique per SLOW rule. For example, the second rule uses
        // jpc-flt-c1, jpc-flt-p1 and jpc-flt-q1.
        slow.forEachIndexed { i, r ->
            val c = category(r.category)!!
            // passthrough=yes lets the packet-mark row below also see the packet.
            for (h in c.hosts) addMangle(topMangle, scoped(mutableMapOf("chain" to "forward", "protocol" to "tcp", "dst-port" to "443", "tls-host" to h, "action" to "mark-connection", "new-connection-mark" to "$TAG-c$i", "passthrough" to "yes", "comment" to "$TAG:slow:${r.category}"), r.scope))
            // Marque des paquets depuis la marque de connexion, limitée à la sortie vers le LAN si connue.
            val row = mutableMapOf("chain" to "forward", "connection-mark" to "$TAG-c$i", "action" to "mark-packet",
                "new-packet-mark" to "$TAG-p$i", "passthrough" to "no")
            lanList?.let { row["out-interface-list"] = it }
            // Both mangle rows use topMangle, so each lands above the first static row in
            // insertion order.
            addMangle(topMangle, row + ("comment" to "$TAG:slow:${r.category}:paquets"))
            // PCQ with the dst-address classifier gives each destination address its own sub-queue
            // at this rate. For example, "2M" limits each LAN client separately on download.
            ops.add("/queue/type", mapOf("name" to "$TAG-q$i", "kind" to "pcq", "pcq-rate" to r.rate.trim(), "pcq-classifier" to "dst-address")).getOrThrow()
            // Une file par catégorie, rattachée à global, sur la marque de paquets avec le type PCQ ci-dessus.
            ops.add("/queue/tree", mapOf("name" to "$TAG-${r.category}-$i", "parent" to "global",
                "packet-mark" to "$TAG-p$i", "queue" to "$TAG-q$i",
                "comment" to "$TAG ${c.label} ${r.rate} ${scopeLabel(r.scope)}")).getOrThrow()
        }
    }

    /**
     * Mutates the map it is given and returns that same map.
     */
    private fun scoped(m: MutableMap<String, String>, scope: String): MutableMap<String, String> {
        if (scope != ALL) m["src-address-list"] = scope
        return m
    }
    /**
     * With no anchor, the row is appended to the end of the table.
     */
    private suspend fun addFilter(row: Map<String, String>, before: String?) {
        ops.add("/ip/firewall/filter", if (before != null) row + ("place-before" to before) else row).getOrThrow()
    }
    /**
     * Same placement rule as addFilter, but the anchor comes as the first argument.
     */
    private suspend fun addMangle(topMangle: String?, row: Map<String, String>) {
        ops.add("/ip/firewall/mangle", if (topMangle != null) row + ("place-before" to topMangle) else row).getOrThrow()
    }
}
