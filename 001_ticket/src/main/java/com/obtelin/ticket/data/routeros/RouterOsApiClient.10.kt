/*
 * Configures a RouterOS router by sending command sentences through a Session's talk method: a
 * path, then "=key=value" attributes to write or "?key=value" queries to filter, with each
 * returned row read as a map of fields. Most operations print first and only add or set when the
 * router lacks or differs from the wanted state, so running them again reaches the same
 * configuration instead of duplicating entries. Hotspot provisioning runs its steps in a fixed
 * order because later steps refer by name to objects made earlier, such as pool-obtelin and
 * hs-obtelin. Router-side expiry writes a generated on-login script onto a user profile and keeps
 * a single jpc-guard scheduler in line with the given guard script.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.RouterService

class RouterOsApiClient : MikrotikClient {
    /**
     * Adds a srcnat masquerade rule only when none covers the WAN interface, then always writes
     * the DNS servers and turns on remote requests so the router itself answers client DNS
     * queries.
     */
    private fun applyNatAndDns(
        wanInterface: String,
        dnsServers: String,
        session: Session
    ) {
        // A failed print counts as an empty result, so the masquerade add is still attempted.
        val existing = runCatching {
            session.talk(listOf("/ip/firewall/nat/print", "?action=masquerade"))
        }.getOrDefault(emptyList())
        // A rule with a blank out-interface masquerades on every interface, so it counts as
        // covering the WAN too.
        val hasMasquerade = existing.any {
            it["chain"] == "srcnat" && (
                it["out-interface"] == wanInterface || it["out-interface"].isNullOrBlank()
                )
        }
        if (!hasMasquerade) {
            session.talk(
                listOf(
                    "/ip/firewall/nat/add",
                    "=chain=srcnat",
                    "=action=masquerade",
                    "=out-interface=$wanInterface",
                    "=comment=NAT sortie Internet (ExampleNet)",
                )
            )
        }

        session.talk(
            listOf(
                "/ip/dns/set",
                "=servers=$dnsServers",
                "=allow-remote-requests=yes",
            )
        )
    }

    /** Nombre de clients actuellement connectés au hotspot. */
    private fun countActiveUsers(session: Session): Int =
        session.talk(listOf("/ip/hotspot/active/print")).size

    /**
     * Exceptions from the block are caught and logged with a ✓ or ✗ mark, so one failing step
     * never stops the later ones; for example a failed pool step still lets the DHCP server step
     * run and refer to the pool name.
     */
    private fun provisionHotspotStep(
        log: MutableList<String>,
        label: String,
        block: () -> Unit,
    ) {
        runCatching(block)
            .onSuccess { log.add("✓ $label") }
            .onFailure { log.add("✗ $label — ${it.message}") }
    }

    /**
     * Provisionnement complet et idempotent du hotspot (adressage, DHCP, pool, profil, serveur).
     * Renvoie le journal des étapes jouées avec leur résultat.
     */
    private fun provisionHotspot(
        gatewayIp: String,
        bridgeName: String,
        poolStart: String,
        poolEnd: String,
        loginBy: String,
        hotspotName: String,
        dnsName: String,
        session: Session,
    ): List<String> {
        val log = mutableListOf<String>()
        val poolName = "pool-obtelin"
        val profileName = "hs-obtelin"
        val network = "${gatewayIp.substringBeforeLast('.')}.0/24"

        provisionHotspotStep(log, "Adresse passerelle $gatewayIp/24 sur $bridgeName") {
            val addrs = session.talk(listOf("/ip/address/print", "?interface=$bridgeName"))
            if (addrs.none { (it["address"] ?: "").startsWith("$gatewayIp/") }) {
                session.talk(
                    listOf(
                        "/ip/address/add",
                        "=address=$gatewayIp/24",
                        "=interface=$bridgeName",
                        "=comment=Passerelle zone WiFi (ExampleNet)",
                    )
                )
            }
        }
        provisionHotspotStep(log, "Pool DHCP $poolStart-$poolEnd") {
            val existing = session.talk(listOf("/ip/pool/print", "?name=$poolName"))
            if (existing.isEmpty()) {
                session.talk(
                    listOf(
                        "/ip/pool/add", "=name=$poolName", "=ranges=$poolStart-$poolEnd",
                    )
                )
            } else {
                // An existing pool is kept, and only the ranges of its first match are rewritten,
                // so the DHCP and hotspot servers that name it pick up the new range.
                session.talk(
                    listOf(
                        "/ip/pool/set", "=.id=${existing.first()[".id"]}",
                        "=ranges=$poolStart-$poolEnd",
                    )
                )
            }
        }
        provisionHotspotStep(log, "Serveur DHCP") {
            // Either a server already called dhcp-obtelin or any server already bound to the
            // bridge stops the add, and neither is modified.
            val existing = session.talk(listOf("/ip/dhcp-server/print", "?name=dhcp-obtelin")) +
                session.talk(listOf("/ip/dhcp-server/print", "?interface=$bridgeName"))
            if (existing.isEmpty()) {
                session.talk(
                    listOf(
                        "/ip/dhcp-server/add",
                        "=name=dhcp-obtelin",
                        "=interface=$bridgeName",
                        "=address-pool=$poolName",
                        "=lease-time=1h",
                        "=disabled=no",
                    )
                )
            }
        }
        provisionHotspotStep(log, "Reseau DHCP $network") {
            val existing = session.talk(listOf("/ip/dhcp-server/network/print", "?address=$network"))
            if (existing.isEmpty()) {
                session.talk(
                    listOf(
                        "/ip/dhcp-server/network/add",
                        "=address=$network",
                        "=gateway=$gatewayIp",
                        "=dns-server=$gatewayIp",
                    )
                )
            }
        }
        provisionHotspotStep(log, "Profil hotspot ($loginBy)") {
            val existing = session.talk(listOf("/ip/hotspot/profile/print", "?name=$profileName"))
            val args = listOf(
                "=name=$profileName",
                "=hotspot-address=$gatewayIp",
                "=dns-name=$dnsName",
                "=login-by=$loginBy",
                "=html-directory=hotspot",
            )
            // Add and set share the same argument list, so an existing profile has all five fields
            // overwritten with the current values.
            if (existing.isEmpty()) {
                session.talk(listOf("/ip/hotspot/profile/add") + args)
            } else {
                session.talk(
                    listOf("/ip/hotspot/profile/set", "=.id=${existing.first()[".id"]}") + args
                )
            }
        }
        provisionHotspotStep(log, "Serveur hotspot \"$hotspotName\"") {
            val existing = session.talk(listOf("/ip/hotspot/print", "?name=$hotspotName"))
            // An existing hotspot server with this name is left untouched, even if its interface,
            // pool or profile differ.
            if (existing.isEmpty()) {
                session.talk(
                    listOf(
                        "/ip/hotspot/add",
                        "=name=$hotspotName",
                        "=interface=$bridgeName",
                        "=address-pool=$poolName",
                        "=profile=$profileName",
                        "=disabled=no",
                    )
                )
            }
        }
        return log
    }

    /**
     * Active l'expiration gérée par le routeur pour un profil : pose le script on-login
     * sur le profil, crée ou remet à jour le planificateur de garde "jpc-guard", puis
     * supprime les anciens planificateurs "exp-<profil>".
     */
    private fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        guard: String,
        guardComment: String,
        session: Session,
    ) {
        // Throws before anything is written when the profile is missing.
        val existing = session.talk(listOf("/ip/hotspot/user/profile/print", "?name=$profileName"))
        val profile = existing.firstOrNull()
            ?: throw IllegalStateException("Profil $profileName introuvable sur le routeur")
        // A missing or non-numeric shared-users value falls back to 1 device.
        val maxDevices = profile["shared-users"]?.toIntOrNull() ?: 1
        val script = MikrotikScripts.onLogin(
            validity, price, sellingPrice, lockUser, notice,
            maxDevices,
        )
        // Applique le script on-login au profil.
        session.talk(
            listOf("/ip/hotspot/user/profile/set", "=.id=${profile[".id"]}", "=on-login=$script")
        )

        // Crée la garde périodique, ou la remet à jour si elle est désactivée ou diverge.
        val guardScheduler = session.talk(listOf("/system/scheduler/print", "?name=jpc-guard"))
            .firstOrNull()
        // Only one scheduler named jpc-guard is ever kept; it runs every minute from startup.
        if (guardScheduler == null) {
            session.talk(
                listOf(
                    "/system/scheduler/add",
                    "=name=jpc-guard",
                    "=start-time=startup",
                    "=interval=1m",
                    "=on-event=$guard",
                    "=comment=$guardComment",
                    "=disabled=no",
                )
            )
        } else if (
            guardScheduler["comment"] != guardComment ||
            guardScheduler["disabled"] == "true" ||
            guardScheduler["on-event"] != guard
        ) {
            // Rewriting only when the comment, disabled flag or script differ avoids a needless
            // write on every call.
            session.talk(
                listOf(
                    "/system/scheduler/set", "=.id=${guardScheduler[".id"]}",
                    "=interval=1m", "=on-event=$guard", "=comment=$guardComment",
                    "=disabled=no",
                )
            )
        }

        // Supprime les anciens planificateurs datés du profil.
        session.talk(listOf("/system/scheduler/print", "?name=exp-$profileName")).forEach { old ->
            old[".id"]?.let { session.talk(listOf("/system/scheduler/remove", "=.id=$it")) }
        }
    }

    // ---- Administration du routeur ----
    private fun setIdentity(name: String, session: Session) {
        session.talk(listOf("/system/identity/set", "=name=$name"))
    }

    /**
     * Missing fields become empty strings, and a service counts as disabled only when the router
     * reports exactly "true".
     */
    private fun listServices(session: Session): List<RouterService> =
        session.talk(listOf("/ip/service/print")).map {
            RouterService(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                port = it["port"].orEmpty(),
                disabled = it["disabled"] == "true",
            )
        }

    private fun setServiceEnabled(id: String, enabled: Boolean, session: Session) {
        // The flag is inverted for RouterOS: enabled true sends disabled=no.
        session.talk(listOf("/ip/service/set", "=.id=$id", "=disabled=${if (enabled) "no" else "yes"}"))
    }

    private fun reboot(session: Session) {
        // Any exception from the call is discarded, so a reboot never reports a failure to the
        // caller.
        runCatching { session.talk(listOf("/system/reboot")) }
    }

    private fun backupConfig(name: String, session: Session) {
        session.talk(listOf("/system/backup/save", "=name=$name"))
    }

    /**
     * shared-users defaults to "1", the same fallback used when building the on-login script, and
     * limitBytesTotal is null when the field is absent or not a number.
     */
    private fun listUserProfiles(session: Session): List<HotspotUserProfile> =
        session.talk(listOf("/ip/hotspot/user/profile/print")).map {
            HotspotUserProfile(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                rateLimit = it["rate-limit"].orEmpty(),
                sharedUsers = it["shared-users"] ?: "1",
                sessionTimeout = it["session-timeout"].orEmpty(),
                limitBytesTotal = it["limit-bytes-total"]?.toLongOrNull(),
                onLogin = it["on-login"].orEmpty(),
            )
        }

    private companion object
}
