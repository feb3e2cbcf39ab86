/*
 * Installs a router-side internet guard and returns a French summary of what was set up. It
 * resolves the primary and optional backup uplink from the detected list, then pings the primary
 * gateway to decide whether auto-repair is enabled. It then writes scripts and scheduler entries
 * through RouterOps, retrying the guard script without reboot rights if the first write fails. The
 * summary is built from the resolved copy of the configuration, not from the caller's original.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows

// This file is an excerpt of the WanGuard class. It holds the install routine, which picks the
// primary and backup uplinks, checks the gateway with a ping, writes the guard, history, boot and
// scheduler entries on the router, arms the watchdog, and returns a description of the guard.
// Members used here and declared elsewhere in the class:
//   companion object Companion
//   suspend fun uplinks(): List<Uplink>
//   fun guardScript(cfg: WanGuardConfig, pri: Uplink, backup: Uplink?): String
//   fun bootScript(): String
//   fun configComment(c: WanGuardConfig): String
//   fun parsePing(rows: List<Map<String, String>>, target: String): PathQuality
//   suspend fun setDistance(u: Uplink, n: Int)
//   suspend fun removeTasks(keepHistory: Boolean)

/**
 * Surveillance WAN portée par le routeur : garde relancé toutes les 10 s par le planificateur,
 * historique des coupures, réparation automatique, redémarrage de secours et bascule sur une
 * seconde connexion.
 */
class WanGuard(private val ops: RouterOps) {

    /** Installe le garde sur le routeur et renvoie un résumé de ce qui a été posé. */
    suspend fun install(cfg: WanGuardConfig): String {
        val ups = uplinks()
        // The configured primary client is used if it is present; otherwise the first detected
        // uplink is used. If the list is empty, the install throws before anything is written.
        val pri = ups.firstOrNull { it.client == cfg.primary } ?: ups.firstOrNull()
            ?: error("aucun accès Internet détecté (client DHCP, PPPoE ou route par défaut)")
        val backup = if (cfg.failover) {
            // The backup must match the configured client and differ from the primary's client.
            // With failover off, the backup setting is ignored.
            ups.firstOrNull { it.client == cfg.backup && it.client != pri.client }
                ?: error("choisissez l'accès de secours")
        } else null
        require(backup == null || (pri.canFailover && backup.canFailover)) {
            "la bascule automatique demande deux accès DHCP ou PPPoE"
        }

        // On note si l'antenne/modem répond au ping au moment de l'installation. Sans passerelle
        // IPv4, ou si le ping lui-même échoue, on la suppose joignable.
        val gw = pri.gateway.takeIf { Regex("""^\d+\.\d+\.\d+\.\d+$""").matches(it) }
        // This is false only when the ping succeeds and receives no replies. A gateway that is not
        // a dotted IPv4 address, or a failing ping call, both yield true.
        val hasUsbPwr = gw == null || runCatching {
            parsePing(ops.call("/ping", mapOf("address" to gw, "count" to "3")).getOrThrow(), gw).received > 0
        }.getOrDefault(true)

        // Every later step uses this copy, so a fallback primary choice or a failed ping is what
        // gets installed and reported.
        val c = cfg.copy(primary = pri.client, backup = backup?.client ?: "", recover = hasUsbPwr)
        val script = guardScript(c, pri, backup)
        // This runs before any add below, so it always precedes creating the guard and scheduler
        // entries.
        removeTasks(keepHistory = true)

        // Script d'historique, créé s'il manque.
        val hasHist = ops.rows("/system/script").any { it["name"] == "jpc-wan-hist" }
        // Because the history script is created only when missing, an existing one keeps its
        // content across reinstalls.
        if (!hasHist) ops.add("/system/script", mapOf(
            "name" to "jpc-wan-hist", "source" to "#",
            "comment" to "Acme : historique des coupures Internet",
        )).getOrThrow()

        val pol = "read,write,test,policy" + (if (c.rebootAfterMin > 0) ",reboot" else "")
        val withReboot = ops.add("/system/script", mapOf(
            "name" to "jpc-wan-guard", "source" to script,
            "policy" to pol, "comment" to configComment(c),
        ))
        // True means reboot was requested but not installed. Any failure of the first add with a
        // positive delay triggers the retry. With a zero delay, the failure is rethrown by
        // getOrThrow.
        val rebootConfirmed = withReboot.isFailure && c.rebootAfterMin > 0
        if (rebootConfirmed) {
            // Le compte n'a pas le droit « reboot » : on réinstalle le garde sans redémarrage
            // de secours.
            val py = c.copy(rebootAfterMin = 0)
            ops.add("/system/script", mapOf(
                "name" to "jpc-wan-guard", "source" to guardScript(py, pri, backup),
                "policy" to "read,write,test,policy", "comment" to configComment(py),
            )).getOrThrow()
        } else withReboot.getOrThrow()

        // The scheduler gets reboot rights only if the installed guard kept them. For example, a
        // 5-minute delay with a failed first add gives the policy without reboot.
        val runPol = if (c.rebootAfterMin > 0 && !rebootConfirmed)
            "read,write,test,policy,reboot" else "read,write,test,policy"
        ops.add("/system/scheduler", mapOf(
            "name" to "jpc-wan-guard", "interval" to "10s",
            "start-time" to "startup",
            "on-event" to "/system script run jpc-wan-guard",
            "policy" to runPol, "comment" to "Acme : garde Internet")).getOrThrow()
        ops.add("/system/scheduler", mapOf(
            "name" to "jpc-wan-boot", "start-time" to "startup",
            "on-event" to bootScript(),
            "policy" to "read,write,test",
            "comment" to "Acme : note des redemarrages")).getOrThrow()
        // Distances are set only when there is a backup. Distance 1 for the primary and 2 for the
        // backup make the primary's route preferred.
        if (backup != null) { setDistance(pri, 1); setDistance(backup, 2) }

        // Active le watchdog matériel du routeur s'il existe ; un échec n'empêche pas
        // l'installation.
        runCatching {
            // The watchdog timer is enabled only when the router lists a watchdog entry. Errors
            // here are swallowed by runCatching.
            val wd = ops.rows("/system/watchdog").firstOrNull()
            if (wd != null) ops.call("/system/watchdog/set", mapOf("watchdog-timer" to "yes"))
        }

        // Each clause mirrors a decision made above. For example, a failed reboot write yields the
        // "not installed" sentence instead of the reboot delay.
        return buildString {
            append("Garde Internet active sur ${pri.label} : vérification toutes les 10 s, cause de chaque coupure notée")
            if (c.recover) append(", réparation automatique (renouvellement, relance du port${if (pri.poe) ", PoE de l'antenne" else ""})")
            if (backup != null) append(", bascule sur ${backup.label} si le principal ne transmet plus Internet")
            if (c.rebootAfterMin > 0 && !rebootConfirmed)
                append(", redémarrage après ${c.rebootAfterMin} min sans Internet")
            if (rebootConfirmed)
                append(". Redémarrage automatique non installé : le compte utilisé n'a pas le droit « reboot »")
            if (!hasUsbPwr)
                append(". L'antenne/modem ne répond pas au ping : sa panne sera classée « fournisseur ou antenne »")
        }
    }

}
