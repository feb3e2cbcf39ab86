/*
 * Manages connection-sharing controls for a RouterOS hotspot through RouterOps. It reads firewall,
 * hotspot, DHCP and scheduler tables to build a status snapshot, and it writes mangle and filter
 * rules, address-list entries, and a script with its scheduler. Every firewall rule it owns has a
 * comment starting with the TTL tag or sits in the detection chain, which is how removeTtl finds
 * those rules again. enableTtl always calls removeTtl first, so repeated calls do not stack rules.
 * The device lock stores its memory in each hotspot user's email field under the "jpc:" prefix,
 * which macsOf, status, removeDeviceLock and resetDevices all read or write.
 */
package com.obtelin.ticket.data.control

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.ensureLists
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides

/**
 * Anti-partage de connexion : TTL forcé vers les clients, détection des
 * partageurs, relais exemptés et verrou des appareils par ticket.
 * Toutes les règles TTL portent le préfixe « jpc-ttl ».
 */
class AntiShare(private val ops: RouterOps) {

    /**
     * These names must match the entries on the router. Renaming one leaves rules created earlier
     * with the old name, and status and the remove methods can no longer find them.
     */
    companion object {
        const val TAG = "jpc-ttl"
        const val CHAIN = "jpc-ttl-detect"
        const val SHARERS = "jpc-partage"
        const val EXEMPT = "jpc-ttl-exempt"
        const val LOCK = "jpc-appareils"

        /**
         * The lock script tests the same four-character literal "jpc:" on its own, so changing
         * this constant without changing the script would make the two disagree.
         */
        const val EMAIL_PREFIX = "jpc:"

        // Script RouterOS du verrou des appareils : pour chaque session hotspot, retient
        // les MAC du ticket (email « jpc:mac,mac, ») jusqu'à la limite shared-users du
        // profil, et déconnecte les appareils en trop. « ¤ » est remplacé par « $ ».
        val LOCK_SCRIPT = """:global jpcDev; :if ([:typeof ¤jpcDev] != "array") do={:set jpcDev [:toarray ""]}; :foreach a in=[/ip hotspot active find] do={:local u [/ip hotspot active get ¤a user]; :local m [/ip hotspot active get ¤a mac-address]; :local id [/ip hotspot user find where name=¤u]; :if ([:len ¤id] = 1) do={:local p [/ip hotspot user get ¤id profile]; :if ([:pick ¤p 0 4] != "acc-") do={:local n [:tonum [/ip hotspot user profile get [find where name=¤p] shared-users]]; :if ([:typeof ¤n] = "num") do={:if (¤n > 0) do={:local e [/ip hotspot user get ¤id email]; :local l ""; :if ([:pick ¤e 0 4] = "jpc:") do={:set l [:pick ¤e 4 [:len ¤e]]} else={:if ([:typeof (¤jpcDev->¤u)] = "str") do={:set l (¤jpcDev->¤u)}}; :if ([:typeof [:find ¤l ¤m]] = "nil") do={:if ([:len [:toarray ¤l]] < ¤n) do={:set l (¤l . ¤m . ","); :set (¤jpcDev->¤u) ¤l; :do {/ip hotspot user set ¤id email=("jpc:" . ¤l)} on-error={}} else={/ip hotspot active remove ¤a; :log warning ("jpc-appareils: ticket " . ¤u . " refuse sur " . ¤m . " (limite " . ¤n . " appareil(s))")}}}}}}}""".replace("¤", "$")

        /** MAC gravées sur un ticket (format "jpc:mac,mac,") — vide si non verrouillé. */
        fun macsOf(email: String?): List<String> {
            val e = email ?: ""
            // A null or unprefixed email means the ticket is not locked, so the result is empty.
            if (!e.startsWith(EMAIL_PREFIX)) return emptyList()
            // For example, "jpc:aa:bb,cc:dd," gives two MACs. The trailing comma produces an empty
            // piece that the blank filter drops, and a bare "jpc:" gives an empty list.
            return e.removePrefix(EMAIL_PREFIX).split(',').map { it.trim() }
                .filter { it.isNotBlank() }
        }
    }

    /**
     * Only mangle and filter rows go through this check. The comment prefix is the sole ownership
     * mark there, apart from the chain-name test in removeTtl.
     */
    private fun mine(r: Map<String, String>) =
        r["comment"].orEmpty().startsWith(TAG)

    /** État du module : TTL, détection, verrou des appareils, partageurs, relais exemptés et tickets verrouillés. */
    suspend fun status(): AntiShareStatus {
        // Each rows call is a separate read, so the snapshot is not atomic across tables.
        val mangle = ops.rows("/ip/firewall/mangle")
        val addrs = ops.rows("/ip/firewall/address-list")
        val active = ops.rows("/ip/hotspot/active")
        val leases = ops.rows("/ip/dhcp-server/lease")

        // Entries without an address are dropped. For each sharer IP, the first matching hotspot
        // session and the first matching DHCP lease are used, and the MAC from the session wins
        // over the lease.
        val sharers = addrs.filter { it["list"] == SHARERS }.mapNotNull { r ->
            val ip = r["address"] ?: return@mapNotNull null
            val sess = active.firstOrNull { it["address"] == ip }
            val lease = leases.firstOrNull { it["address"] == ip }
            Sharer(
                ip,
                sess?.get("user"),
                sess?.get("mac-address") ?: lease?.get("mac-address"),
                lease?.get("host-name")
            )
        }

        // Verrou des appareils : limite par profil + tickets verrouillés (MAC gravées
        // sur le ticket).
        val shared = ops.rows("/ip/hotspot/user/profile")
            .associate { it["name"].orEmpty() to (it["shared-users"]?.toIntOrNull() ?: 1) }
        // Any user with the prefix counts as locked, even with no MAC recorded yet, for example
        // right after resetDevices.
        val locked = ops.rows("/ip/hotspot/user").mapNotNull { u ->
            val macs = macsOf(u["email"])
            if (u["email"]?.startsWith(EMAIL_PREFIX) == true) {
                val p = u["profile"].orEmpty()
                // The limit falls back to 1 when the profile is unknown or its shared-users value
                // is not an integer.
                LockedTicket(u["name"].orEmpty(), p, shared[p] ?: 1, macs)
            } else null
        }

        // TTL counts as deployed if any owned mangle rule changes the TTL. Detection counts as on
        // if the owned jump rule exists.
        val deployedTTL = mangle.any { mine(it) && it["action"] == "change-ttl" }
        val detection = mangle.any { mine(it) && it["action"] == "jump" }
        // Verrou installé = le planificateur « jpc-appareils » existe.
        val deviceLock = ops.rows("/system/scheduler").any { it["name"] == LOCK }
        val exempt = addrs.filter { it["list"] == EXEMPT }
            .mapNotNull { it["address"] }
        // Contournement FastTrack : règles « accept » marquées jpc-ttl.
        val specialService = ops.rows("/ip/firewall/filter")
            .any { mine(it) && it["action"] == "accept" }

        return AntiShareStatus(deployedTTL, detection, deviceLock, sharers, exempt,
            locked, specialService)
    }

    /**
     * DÉPLOIE l'anti-partage : TTL forcé vers les clients + détection sans bloquer
     * (liste jpc-partage). N'impose AUCUNE limite d'appareil. Idempotent.
     */
    suspend fun enableTtl(detect: Boolean = true): String {
        // Clearing first keeps the call idempotent. If the next check throws, the rules removed
        // here stay removed.
        removeTtl()
        val sides = ops.sides()
        if (sides.lan.isEmpty()) throw IllegalArgumentException("aucune interface locale (pont / hotspot) trouvée")
        // A failure in ensureLists is ignored, and the rules below still refer to sides.lanList.
        runCatching { ops.ensureLists(sides) }
        val notes = mutableListOf<String>()
        val mangle = ops.rows("/ip/firewall/mangle")
        // The anchor is read after the removal, so it can never be one of this module's old rules.
        // Only the jump rule uses it; every other rule is appended at the end.
        val anchor = mangle.firstOrNull { it["dynamic"] != "true" }?.get(".id")

        // 1) TTL 1 vers les clients.
        addTtl(anchor, mapOf(
            "chain" to "postrouting",
            "out-interface-list" to sides.lanList,
            "dst-address-list" to "!$EXEMPT",
            "action" to "change-ttl",
            "new-ttl" to "set:1",
            "passthrough" to "yes",
            "comment" to "$TAG : TTL 1 vers les clients (anti-partage)"
        ))
        notes += "TTL 1 vers ${sides.lan.joinToString()}"

        if (detect) {
            // 2) Détection non bloquante : une nouvelle connexion dont le TTL n'est ni
            //    64, 128, 255 ni 1 (hors relais exemptés) ajoute sa source à la liste
            //    jpc-partage ; la connexion n'est pas bloquée.
            val newConn = mapOf(
                "chain" to "prerouting",
                "in-interface-list" to sides.lanList,
                "connection-state" to "new",
            )
            // The jump goes before existing static rules so that new LAN connections reach the
            // chain. Rules inside the chain run in insertion order: the exempt return, the four
            // TTL returns, the list add, and a final return.
            addTtl(anchor, newConn + mapOf("action" to "jump", "jump-target" to CHAIN,
                "comment" to "$TAG : détection des partageurs"), first = true)
            addTtl(anchor, mapOf("chain" to CHAIN, "src-address-list" to EXEMPT,
                "action" to "return", "comment" to TAG))
            // A packet with TTL 63 matches none of these returns, so it falls through and its
            // source is listed. A packet with TTL 64 returns early.
            for (ttl in listOf("64", "128", "255", "1")) {
                addTtl(anchor, mapOf("chain" to CHAIN, "ttl" to "equal:$ttl",
                    "action" to "return", "comment" to TAG))
            }
            // The entry expires after one hour. The connection itself is never dropped, because
            // every path through the chain ends in a return.
            addTtl(anchor, mapOf("chain" to CHAIN, "action" to "add-src-to-address-list",
                "address-list" to SHARERS, "address-list-timeout" to "1h",
                "comment" to "$TAG : partage détecté"))
            addTtl(anchor, mapOf("chain" to CHAIN, "action" to "return", "comment" to TAG))
            notes += "détection des partageurs (liste $SHARERS)"
        }

        // 3) FastTrack contourné pour les clients.
        val fast = ops.rows("/ip/firewall/filter").firstOrNull {
            it["action"] == "fasttrack-connection" && it["disabled"] != "true" && it["dynamic"] != "true"
        }?.get(".id")
        // The bypass is added only when an enabled, static fasttrack rule exists. Both accept
        // rules go before it, one for traffic entering from the LAN and one for traffic leaving
        // toward it. Fasttracked packets skip mangle, so without these the TTL rule would miss
        // most traffic.
        if (fast != null) {
            // getOrThrow aborts the whole call on failure, and any rules already added stay in
            // place.
            ops.add("/ip/firewall/filter", mapOf(
                "chain" to "forward", "connection-state" to "established,related",
                "in-interface-list" to sides.lanList, "action" to "accept",
                "comment" to "$TAG : sans FastTrack (TTL)", "place-before" to fast)).getOrThrow()
            ops.add("/ip/firewall/filter", mapOf(
                "chain" to "forward", "connection-state" to "established,related",
                "out-interface-list" to sides.lanList, "action" to "accept",
                "comment" to "$TAG : sans FastTrack (TTL)", "place-before" to fast)).getOrThrow()
            notes += "FastTrack contourné pour les clients (nécessaire au TTL)"
        }
        // The summary lists only the steps actually taken, separated by middle dots.
        return "anti-partage activé : ${notes.joinToString(" · ")}"
    }

    /** Retire les règles TTL, la détection et le contournement FastTrack. */
    suspend fun removeTtl(): String {
        // Rows match either by the tag comment or by the detection chain name, and both tables are
        // searched.
        for (path in listOf("/ip/firewall/mangle", "/ip/firewall/filter")) {
            ops.rows(path).filter { mine(it) || it["chain"] == CHAIN }
                .forEach { it[".id"]?.let { id -> ops.remove(path, id) } }
        }
        return "anti-partage TTL retiré"
    }

    // ── Exceptions : relais de confiance ──

    /** Exempte une adresse (relais légitime) du TTL et de la détection. */
    suspend fun exempt(address: String): String {
        val a = address.trim()
        require(a.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?$"))) { "adresse IP invalide" }
        // The duplicate check makes repeated calls add nothing.
        val already = ops.rows("/ip/firewall/address-list").any { it["list"] == EXEMPT && it["address"] == a }
        if (!already) ops.add("/ip/firewall/address-list", mapOf(
            "list" to EXEMPT, "address" to a, "comment" to "$TAG : relais exempté")).getOrThrow()
        return "$a exempté de l'anti-partage"
    }

    /** Retire une exception. */
    suspend fun unexempt(address: String): String {
        // The address is matched exactly, without trimming. If nothing matches, the call does
        // nothing and still returns the same message.
        ops.rows("/ip/firewall/address-list").filter { it["list"] == EXEMPT && it["address"] == address }
            .forEach { it[".id"]?.let { id -> ops.remove("/ip/firewall/address-list", id) } }
        return "$address n'est plus exempté"
    }

    // ── Déconnexion ──

    /** Déconnecte l'utilisateur actif de cette adresse et l'enlève de la liste. */
    suspend fun kick(ip: String): String {
        // Every session with this IP is removed, and so is its entry in the sharer list. The
        // message depends only on whether a session existed.
        val a = ops.rows("/ip/hotspot/active").filter { it["address"] == ip }
        a.forEach { it[".id"]?.let { id -> ops.remove("/ip/hotspot/active", id) } }
        ops.rows("/ip/firewall/address-list").filter { it["list"] == SHARERS && it["address"] == ip }
            .forEach { it[".id"]?.let { id -> ops.remove("/ip/firewall/address-list", id) } }
        return if (a.isEmpty()) "$ip retiré de la liste (aucune session hotspot)" else "$ip déconnecté"
    }

    // ── Verrou des appareils (par ticket / adresse MAC) ──

    /**
     * Installe le verrou : le script « jpc-appareils » et son planificateur toutes
     * les 10 s. Remplace une installation existante en gardant les MAC déjà
     * retenues. La limite vient du champ shared-users du profil de chaque ticket.
     */
    suspend fun enableDeviceLock(): String {
        // keepMemory keeps the recorded emails, so devices accepted earlier remain allowed after
        // reinstalling.
        removeDeviceLock(keepMemory = true)
        // The script is created before the scheduler, so the scheduler never runs a missing
        // script.
        ops.add("/system/script", mapOf(
            "name" to LOCK,
            "source" to LOCK_SCRIPT,
            "policy" to "read,write,test",
            "comment" to "$LOCK : verrou des appareils par ticket",
        )).getOrThrow()
        // The scheduler runs at boot and then every 10 seconds, so a device over the limit can
        // stay connected for up to about 10 seconds.
        ops.add("/system/scheduler", mapOf(
            "name" to LOCK,
            "interval" to "10s",
            "start-time" to "startup",
            "on-event" to "/system script run $LOCK",
            "policy" to "read,write,test",
            "comment" to LOCK,
        )).getOrThrow()
        return "verrou des appareils actif : chaque ticket ne fonctionne que sur ses N premiers " +
            "appareils (N = « appareils » du forfait)"
    }

    /**
     * Retire le script et le planificateur « jpc-appareils ». Sauf avec keepMemory,
     * efface aussi les MAC retenues (email « jpc:… ») des tickets.
     */
    suspend fun removeDeviceLock(keepMemory: Boolean = false): String {
        // The scheduler is deleted before the script, the reverse of the install order.
        for (path in listOf("/system/scheduler", "/system/script")) {
            ops.rows(path).filter { it["name"] == LOCK }
                .forEach { it[".id"]?.let { id -> ops.remove(path, id) } }
        }
        // The email is cleared to an empty string, so the ticket no longer counts as locked in
        // status.
        if (!keepMemory) {
            ops.rows("/ip/hotspot/user")
                .filter { it["email"]?.startsWith(EMAIL_PREFIX) == true }
                .forEach { it[".id"]?.let { id -> ops.set("/ip/hotspot/user", id, mapOf("email" to "")) } }
        }
        return "verrou des appareils retiré"
    }

    /** Efface les MAC retenues d'un ticket : le prochain appareil sera retenu. */
    suspend fun resetDevices(user: String): String {
        // A missing ticket throws IllegalStateException, and a row without an .id makes getValue
        // throw.
        val u = ops.rows("/ip/hotspot/user").firstOrNull { it["name"] == user }
            ?: error("ticket $user introuvable")
        // A bare prefix makes macsOf return empty while status still lists the ticket. The script
        // then starts from an empty list and records the next MAC it sees.
        ops.set("/ip/hotspot/user", u.getValue(".id"), mapOf("email" to EMAIL_PREFIX)).getOrThrow()
        return "appareils du ticket $user libérés : le prochain appareil sera retenu"
    }

    private suspend fun addTtl(anchor: String?, row: Map<String, String>, first: Boolean = false) {
        // Ajoute une règle mangle ; avec `first`, elle est placée avant la première
        // règle non dynamique, si elle existe.
        val row2 = if (first && anchor != null) row + ("place-before" to anchor) else row
        // A failed add throws, so enableTtl stops with the rules added so far still in place.
        ops.add("/ip/firewall/mangle", row2).getOrThrow()
    }
}
