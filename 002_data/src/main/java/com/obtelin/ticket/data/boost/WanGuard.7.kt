package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows

/**
 * Garde Internet : gère sur le routeur le script, les tâches planifiées, les routes de sonde et
 * l'historique des coupures de la bascule entre connexions WAN.
 */
class WanGuard(private val ops: RouterOps) {
    /**
     * These names are how the guard finds its own entries on the router: scheduler tasks and
     * scripts by their name, and probe routes by their comment.
     */
    companion object {
        const val SCRIPT_NAME = "jpc-wan-guard"
        private const val BOOT_NAME = "jpc-wan-boot"
        const val HIST_NAME = "jpc-wan-hist"
        private const val SONDE_COMMENT1 = "jpc-wan-sonde1"
        private const val SONDE_COMMENT2 = "jpc-wan-sonde2"

        /**
         * Returns null when the comment cannot be parsed; otherwise copies the five parsed fields
         * into a WanGuardConfig.
         */
        fun parseConfig(comment: String): WanGuardConfig? =
            WanGuardParse.parseMeta(comment)?.let {
                WanGuardConfig(it.primary, it.backup, it.targets, it.failover, it.balancing)
            }
    }

    /**
     * Lit l'état réel des 2 uplinks. Les balises viennent du commentaire du ROUTE GATEWAY (et non du
     * client), pour ne jamais les lire sur une interface bridge qui les aurait reçues par erreur.
     */
    suspend fun uplinks(): List<Uplink> {
        // Interfaces are keyed by name, so later lookups by port come back empty, not null, when
        // the port is unknown.
        val ifs = rows(ops, "/interface").associateBy { it["name"].orEmpty() }
        fun uplinksI(
            p: String,
            f: (Map<String, String>) -> Uplink,
        ) = f(ifs[p].orEmpty())
        // For example, type "ether" or "sfp-sfpplus1" counts as a cable-capable port; "pppoe-out"
        // or a missing type does not.
        fun uplinksEther(p: String): Boolean = ifs[p]?.get("type").orEmpty().let { it == "ether" || it.startsWith("sfp") }
        val out = mutableListOf<Uplink>()
        // (chemin, clé du client, type)
        val clients =
            listOf(
                Triple("/ip/dhcp-client", "interface", "dhcp"),
                Triple("/interface/pppoe-client", "name", "pppoe"),
            )
        // DHCP clients are scanned before PPPoE clients, so DHCP uplinks fill the two slots first.
        for ((path, key, kind) in clients) {
            for (c in rows(ops, path)) {
                val name = c[key].orEmpty()
                // Clients with no name, or flagged default or disabled, are skipped.
                if (name.isBlank() || c["default"] == "true" || c["disabled"] == "true") continue
                // A client that primaryWanPort cannot map to a port is skipped rather than
                // reported.
                val port = primaryWanPort(ifs, name) ?: continue
                // A missing or non-numeric distance falls back to 9; for example "" gives 9 and
                // "2" gives 2.
                val dist = c["default-route-distance"].orEmpty().toIntOrNull() ?: 9
                val gw = rows(ops, "/ip/route").firstOrNull { it["gateway"] == name && it["dst-address"] == "0.0.0.0/0" }
                val tag = gw?.get("comment").orEmpty()
                out +=
                    uplinksI(port) { ifc ->
                        Uplink(
                            label = if (tag.isNotEmpty()) tag else name,
                            client = name,
                            kind = kind,
                            port = port,
                            distance = dist,
                            status = ifc["comment"].orEmpty(),
                            running = c["running"] == "true",
                            cableOk = uplinksEther(port),
                        )
                    }
                // The inner break only ends the current client list, so the outer check at the
                // next loop level is also needed to stop after two uplinks.
                if (out.size >= 2) break
            }
            if (out.size >= 2) break
        }
        return out
    }

    /** Inscrit la distance de route par défaut [n] sur le client DHCP ou PPPoE de l'uplink [u]. */
    private suspend fun setDistance(u: Uplink, n: Int) {
        // The client is found by its interface field under DHCP and by its name under PPPoE,
        // matching the keys used in uplinks.
        val (path, key) = if (u.kind == "dhcp") "/ip/dhcp-client" to "interface" else "/interface/pppoe-client" to "name"
        // Nothing is written when no client matches.
        rows(ops, path).firstOrNull { it[key] == u.client }?.get(".id")?.let {
            ops.set(path, it, mapOf("default-route-distance" to n.toString()))
        }
    }

    /** Supprime les tâches planifiées, le script et les routes de sonde de la garde ; l'historique reste si [keepHistory]. */
    private suspend fun removeTasks(keepHistory: Boolean) {
        rows(ops, "/system/scheduler").filter { it["name"] == SCRIPT_NAME || it["name"] == BOOT_NAME }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/scheduler", id) } }
        rows(ops, "/system/script")
            .filter { it["name"] == SCRIPT_NAME || (!keepHistory && it["name"] == HIST_NAME) }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/script", id) } }
        // Probe routes carry no name, so they are found by their comment.
        rows(ops, "/ip/route").filter { it["comment"] == SONDE_COMMENT1 || it["comment"] == SONDE_COMMENT2 }
            .forEach { it[".id"]?.let { id -> ops.remove("/ip/route", id) } }
    }

    suspend fun uninstall(): String {
        // The config must be read before removeTasks deletes the script that holds it in its
        // comment.
        val cfg = rows(ops, "/system/script").firstOrNull { it["name"] == SCRIPT_NAME }?.get("comment")?.let { parseConfig(it) }
        // With failover on, the primary client's route distance is set back to 1 before the
        // guard's tasks are removed.
        if (cfg?.failover == true) uplinks().firstOrNull { it.client == cfg.primary }?.let { setDistance(it, 1) } // primaire d=1
        removeTasks(keepHistory = true)
        return "Garde Internet retirée (l'historique des coupures est conservé)"
    }

    /** Remet le journal des bascules à zéro (supprime l'historique conservé). */
    suspend fun clearHistory(): String {
        // The history script is kept and its source is overwritten with "#" instead. Nothing
        // happens when that script does not exist.
        rows(ops, "/system/script").firstOrNull { it["name"] == HIST_NAME }?.get(".id")?.let { ops.set("/system/script", it, mapOf("source" to "#")) }
        return "Historique des coupures effacé"
    }
}
