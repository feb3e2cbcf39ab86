/*
 * Drives CAPsMAN on a router through RouterRepository, covering both the newer wifi menu tree and
 * the legacy caps-man tree. status() probes the wifi capsman table first and then the legacy
 * manager, and returns a Flavor. Callers pass that Flavor to aps, clients, enable and disable so
 * each picks its menu paths. Reads turn repository failures into empty results, while enable and
 * disable report errors through Result. enable writes the configuration named CONF through upsert,
 * adds a provisioning rule that points to it, and then switches the manager on.
 */
package com.obtelin.ticket.data.wifi

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Pilotage CAPsMAN. Supporte les deux formes de RouterOS :
 *  - WIFI : `/interface/wifi/capsman`, `/interface/wifi/configuration`,
 *    `/interface/wifi/provisioning`, `/interface/wifi/capsman/remote-cap`,
 *    `/interface/wifi/registration-table`
 *  - LEGACY : `/caps-man/manager`, `/caps-man/configuration`,
 *    `/caps-man/provisioning`, `/caps-man/remote-cap`, `/caps-man/registration-table`
 *
 * Configuration = une « caps-man configuration » et une « provisioning » ciblant
 * les AP (datapath bridge + SSID + sécurité).
 */
class CapsmanService(private val repo: RouterRepository) {

    /**
     * NONE means neither CAPsMAN table returned a row, and every method then either does nothing
     * or fails.
     */
    enum class Flavor { LEGACY, WIFI, NONE }

    data class Status(val flavor: Flavor, val enabled: Boolean, val ssid: String)

    data class Ap(
        val name: String,
        val identity: String,
        val address: String,
        val state: String,
        val radioMac: String,
    )

    data class Client(
        val mac: String,
        val ap: String,
        val signal: Int?,
        val uptime: String,
    )

    /** Détecte la forme de RouterOS (et l'état CAPsMAN). */
    suspend fun status(): Status {
        /**
         * A failed query reads the same as an empty table, so the code then falls through to the
         * legacy probe.
         */
        val capsman = repo.listTable("/interface/wifi/capsman").getOrNull()?.firstOrNull()
        if (capsman != null) {
            val cfg = repo.listTable(
                "/interface/wifi/configuration",
                mapOf("name" to CONF),
            ).getOrNull()?.firstOrNull()
            // enabled is true only when the field is exactly "true", and ssid is empty when no
            // configuration named CONF exists.
            return Status(Flavor.WIFI, capsman["enabled"] == "true", cfg?.get("ssid") ?: "")
        }
        val mgr = repo.listTable("/caps-man/manager").getOrNull()?.firstOrNull()
            ?: return Status(Flavor.NONE, false, "")
        val cfg = repo.listTable(
            "/caps-man/configuration",
            mapOf("name" to CONF),
        ).getOrNull()?.firstOrNull()
        return Status(Flavor.LEGACY, mgr["enabled"] == "true", cfg?.get("ssid") ?: "")
    }

    /** AP (interfaces distantes) enregistrés auprès du CAPsMAN local. */
    suspend fun aps(f: Flavor): List<Ap> {
        val rows = when (f) {
            Flavor.WIFI -> repo.listTable("/interface/wifi/capsman/remote-cap")
            Flavor.LEGACY -> repo.listTable("/caps-man/remote-cap")
            // Returns from the whole function, so no query is made for NONE.
            Flavor.NONE -> return emptyList()
        }.getOrNull().orEmpty()
        return rows.map {
            Ap(
                name = it["name"] ?: it["identity"] ?: "",
                identity = it["identity"] ?: "",
                address = it["address"] ?: "",
                state = it["state"] ?: "",
                radioMac = it["base-mac"] ?: "",
            )
        }
    }

    /** Clients Wifi connectés (table d'enregistrement, tous AP confondus). */
    suspend fun clients(f: Flavor): List<Client> {
        val rows = when (f) {
            Flavor.WIFI -> repo.listTable("/interface/wifi/registration-table")
            Flavor.LEGACY -> repo.listTable("/caps-man/registration-table")
            Flavor.NONE -> return emptyList()
        }.getOrNull().orEmpty()
        return rows.map {
            Client(
                mac = it["mac-address"] ?: "",
                ap = it["interface"] ?: "",
                signal = (it["signal"] ?: it["rx-signal"])
                    ?.substringBefore('@')
                    ?.trim()?.toIntOrNull(),
                uptime = it["uptime"] ?: "",
            )
        }
    }

    /**
     * Active CAPsMAN avec le réseau Wifi. [ssid] requis ; [password] (>= 8
     * caractères) vide = réseau ouvert. [bridge] = bridge des AP.
     * Idempotent : met à jour la configuration et ajoute la provisioning si absente.
     */
    suspend fun enable(
        f: Flavor,
        ssid: String,
        password: String,
        bridge: String,
    ): Result<Unit> = runCatching {
        // Validation runs inside runCatching, so a bad input comes back as a failed Result
        // carrying this message instead of being thrown.
        require(ssid.isNotBlank()) { "Nom du réseau requis." }
        // An empty password is accepted and clears the authentication types and passphrase,
        // which gives an open network. Seven characters fail here and eight pass.
        if (password.isNotEmpty()) {
            require(password.length >= 8) { "Mot de passe : 8 caractères minimum (ou vide)." }
        }
        when (f) {
            Flavor.WIFI -> {
                val conf = buildMap {
                    put("name", CONF)
                    put("ssid", ssid.trim())
                    put("datapath.bridge", bridge)
                    if (password.isNotEmpty()) {
                        put("security.authentication-types", "wpa2-psk,wpa3-psk")
                        put("security.passphrase", password)
                    } else {
                        put("security.authentication-types", "")
                        put("security.passphrase", "")
                    }
                }
                upsert("/interface/wifi/configuration", conf)
                val prov = repo.listTable("/interface/wifi/provisioning").getOrNull().orEmpty()
                // Matching on master-configuration keeps a repeated call from adding a second
                // rule. A failed listing reads as empty, so addRow would still run.
                val exists = prov.any { it["master-configuration"] == CONF }
                if (!exists) {
                    repo.addRow(
                        "/interface/wifi/provisioning",
                        mapOf(
                            "action" to "create-dynamic-enabled",
                            "master-configuration" to CONF,
                            "comment" to "jpc capsman",
                        ),
                    ).getOrThrow()
                }
                // The bridge is also passed as the capsman interfaces, alongside the enable flag.
                repo.runCommand(
                    "/interface/wifi/capsman/set",
                    mapOf("enabled" to "yes", "interfaces" to bridge),
                ).getOrThrow()
            }
            Flavor.LEGACY -> {
                val conf = buildMap {
                    put("name", CONF)
                    put("ssid", ssid.trim())
                    put("datapath.bridge", bridge)
                    // Only the legacy form sets local-forwarding to no, and only it pins the
                    // encryption when a password is given.
                    put("datapath.local-forwarding", "no")
                    if (password.isNotEmpty()) {
                        put("security.authentication-types", "wpa2-psk")
                        put("security.passphrase", password)
                        put("security.encryption", "aes-ccm")
                    } else {
                        put("security.authentication-types", "")
                        put("security.passphrase", "")
                    }
                }
                upsert("/caps-man/configuration", conf)
                val prov = repo.listTable("/caps-man/provisioning").getOrNull().orEmpty()
                val exists = prov.any { it["master-configuration"] == CONF }
                if (!exists) {
                    repo.addRow(
                        "/caps-man/provisioning",
                        mapOf(
                            "action" to "create-dynamic-enabled",
                            "master-configuration" to CONF,
                            "comment" to "jpc capsman",
                        ),
                    ).getOrThrow()
                }
                repo.runCommand(
                    "/caps-man/manager/set",
                    mapOf("enabled" to "yes"),
                ).getOrThrow()
            }
            // error() throws, and runCatching turns that into a failed Result.
            Flavor.NONE -> error("CAPsMAN indisponible sur ce routeur.")
        }
    }

    /** Désactive CAPsMAN. */
    suspend fun disable(f: Flavor): Result<Unit> = runCatching {
        when (f) {
            Flavor.WIFI -> repo.runCommand(
                "/interface/wifi/capsman/set",
                mapOf("enabled" to "no"),
            ).getOrThrow()
            Flavor.LEGACY -> repo.runCommand(
                "/caps-man/manager/set",
                mapOf("enabled" to "no"),
            ).getOrThrow()
            // NONE returns success without sending anything to the router.
            Flavor.NONE -> Unit
        }
    }

    /** Modifie la config CAPsMAN jpc-caps si elle existe, sinon l'ajoute. */
    private suspend fun upsert(path: String, params: Map<String, String>) {
        // Looks the row up by its name, CONF. getValue below throws if the matched row has no
        // ".id".
        val existing = repo.listTable(path, mapOf("name" to CONF)).getOrNull()?.firstOrNull()
        if (existing != null) {
            // "name" is dropped because the row was already matched by that name, so only the
            // other fields are set.
            repo.setRow(path, existing.getValue(".id"), params - "name")
                .getOrThrow()
        } else {
            repo.addRow(path, params)
                .getOrThrow()
        }
    }

    companion object {
        /**
         * This one name ties together the configuration row, the provisioning rule's
         * master-configuration and the lookups in status and upsert.
         */
        const val CONF = "jpc-caps"
    }
}
