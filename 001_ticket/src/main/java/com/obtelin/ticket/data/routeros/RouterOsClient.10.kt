/*
 * Sets up hotspot voucher expiry and the router name on a RouterOS router through its REST paths.
 * enableRouterExpiry runs in order: it reads the hotspot profiles, rewrites the chosen profile's
 * on-login script, brings the single "jpc-guard" scheduler into line, then deletes that profile's
 * "exp-" schedulers. Each public method wraps its steps in runCatching, so any thrown error comes
 * back as a failed Result.
 */
package com.obtelin.ticket.data.routeros

import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null

    /**
     * Installe l'expiration cote routeur : script on-login du profil et scheduler
     * de garde "jpc-guard" qui purge selon [retentionDays].
     *
     * @param profileName       Nom du profil hotspot sur le routeur.
     * @param validity          Duree du forfait, transmise au script on-login.
     * @param price             Prix d'achat, transmis au script on-login.
     * @param sellingPrice      Prix de revente, transmis au script on-login.
     * @param lockUser          Option de verrouillage transmise au script on-login.
     * @param notice            Option de notification transmise au script on-login.
     * @param retentionDays     Duree de conservation utilisee par la garde.
     */
    override suspend fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        retentionDays: Int,
    ): Result<Unit> = runCatching {
        // ── 1. User-profile : on-login ─────────────────────────
        val existing = getRows("/rest/ip/hotspot/user/profile")
        // The match is on the exact name; if several rows share it, the first one wins.
        val profileRow = existing.firstOrNull { it["name"] == profileName }
        // A missing profile or id throws here, before any write, so a failure leaves the router
        // unchanged.
        val profileId = profileRow?.get(".id")
            ?: error("Profil $profileName introuvable sur le routeur")

        // shared-users pour calculer prixuser dans le script
        val sharedUsers = profileRow["shared-users"]?.toIntOrNull() ?: 1

        // Script on-login genere par MikrotikScripts.
        val onLogin = MikrotikScripts.onLogin(validity, price, sellingPrice, lockUser, notice, sharedUsers)
        // Only the on-login field is sent, so the profile's other settings stay as they are.
        patchSet("/rest/ip/hotspot/user/profile", profileId, buildJsonObject {
            put("on-login", onLogin)
        })

        // ── 2. Scheduler garde de purge (autonome sur routeur) ──────────────
        val grdScript   = MikrotikScripts.guard(retentionDays)
        val grdComment  = MikrotikScripts.guardComment(retentionDays)

        // Garde : mise a jour si elle differe de l'attendu, sinon creation si absente.
        val schedulers = getRows("/rest/system/scheduler")
        val guardRow = schedulers.firstOrNull { it["name"] == "jpc-guard" }
        val guardId  = guardRow?.get(".id")
        // A row without an ".id" cannot be patched, so it falls through to the add branch.
        if (guardRow != null && guardId != null) {
            // A change in retentionDays changes the expected script and comment. A disabled guard
            // also counts as drift, so a guard turned off by hand is turned back on.
            val drift = guardRow["comment"] != grdComment ||
                guardRow["disabled"] == "true" ||
                guardRow["on-event"] != grdScript
            // The patch also resets the interval to one minute, which restores the full expected
            // state.
            if (drift) patchSet("/rest/system/scheduler", guardId, buildJsonObject {
                put("interval", "1m"); put("on-event", grdScript)
                put("comment", grdComment); put("disabled", "false")
            })
        } else {
            // A start-time of "startup" means the new guard starts again after a reboot and then
            // runs every minute.
            putAdd("/rest/system/scheduler", buildJsonObject {
                put("name", "jpc-guard"); put("start-time", "startup")
                put("interval", "1m");   put("on-event", grdScript)
                put("comment", grdComment)
            })
        }

        // Suppression des scheduleurs d'expiration ('exp-') de ce profil.
        schedulers.filter { it["name"] == "exp-$profileName" }
            .mapNotNull { it[".id"] }
            .forEach { sid -> runCatching { deleteId("/rest/system/scheduler", sid) } } // echec ignore
    }

    /**
     * The call sends a single set request with only the name field.
     */
    override suspend fun setIdentity(name: String): Result<Unit> = runCatching {
        postSet("/rest/system/identity", buildJsonObject { put("name", name) })
    }

    companion object
}
