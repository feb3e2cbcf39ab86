/*
 * Detects which RouterOS WiFi menu the router answers on, then reads radios and connected clients
 * from it and writes SSID, password, enable state and MAC blocks back through RouterRepository.
 * Callers first get a Stack from stack() and pass it to every other call, because each call builds
 * its menu paths from Stack.base. The legacy stack also uses different field names and keeps its
 * security settings in a separate security-profiles table. Reads turn repository failures into
 * empty lists, while writes return a Result that carries the first failure.
 */
package com.obtelin.ticket.data.wifi

import com.obtelin.ticket.data.repository.RouterRepository
import java.util.Locale

/**
 * Abstraction de la stack WiFi RouterOS, qui diffère selon le routeur :
 *  - /interface/wireless
 *  - /interface/wifi
 *  - /interface/wifiwave2
 * Détectée par le premier menu qui répond. Ne parle qu'à l'API RouterOS via [RouterRepository].
 */
class WifiService(private val repo: RouterRepository) {

    /**
     * stack() probes entries in declaration order, so LEGACY wins when several menus return rows.
     */
    enum class Stack(val base: String) {
        LEGACY("/interface/wireless"),
        WIFI("/interface/wifi"),
        WAVE2("/interface/wifiwave2")
    }

    /**
     * A non-blank master marks a virtual interface that is a secondary SSID on another radio.
     */
    data class Radio(
        val id: String,
        val name: String,
        val ssid: String,      // SSID diffusé
        val band: String,
        val frequency: String,
        val disabled: Boolean,
        val running: Boolean,
        val hidden: Boolean,
        val secured: Boolean,
        val master: String     // master-interface → radio virtuelle (SSID secondaire)
    ) { val isVirtual: Boolean get() = master.isNotBlank() }

    /**
     * The id is the registration-table row id, which disconnect() uses to remove the session.
     */
    data class Client(
        val id: String,        // .id de l'entrée (sert à déconnecter)
        val mac: String,
        val iface: String,
        val signal: Int?,      // dBm
        val rate: String,
        val uptime: String,
        val ip: String
    )

    /** Menu WiFi de ce routeur (premier menu qui renvoie des lignes). null = aucun menu WiFi. */
    suspend fun stack(): Stack? {
        /**
         * A failed call and an empty table both count as no answer, so a menu that exists but has
         * no interfaces is skipped in favour of the next entry.
         */
        for (s in Stack.entries) if (!repo.listTable(s.base).getOrNull().isNullOrEmpty()) return s
        return null
    }

    suspend fun radios(s: Stack): List<Radio> {
        val rows = repo.listTable(s.base).getOrDefault(emptyList())
        // Statut de sécurité lu dans les security-profiles (stack legacy).
        val sec = if (s == Stack.LEGACY) repo.listTable("/interface/wireless/security-profiles").getOrDefault(emptyList()) else emptyList()
        // Outside the legacy stack, any non-blank authentication-types or security value counts as
        // secured. The empty string that configure() writes for an open network therefore reads
        // back as unsecured.
        return rows.map { r ->
            val secured = if (s == Stack.LEGACY) {
                // Secured only when a profile with the interface's security-profile name exists
                // and its mode is exactly dynamic-keys. A missing profile gives false.
                sec.firstOrNull { it["name"] == r["security-profile"] }?.get("mode") == "dynamic-keys"
            } else {
                // On sonde `security.authentication-types` puis `security`.
                !(r["security.authentication-types"] ?: r["security"]).isNullOrBlank()
            }
            // Each field tries the legacy key first and then the wifi/wave2 key. Boolean flags are
            // true only for the literal "true", so an absent key is false.
            Radio(
                id = r[".id"] ?: "",
                name = r["name"] ?: "",
                // `ssid`, sinon `configuration.ssid`.
                ssid = r["ssid"] ?: r["configuration.ssid"] ?: "",
                // On sonde `band`, `channel.band` puis `configuration.band`.
                band = r["band"] ?: r["channel.band"] ?: r["configuration.band"] ?: "",
                frequency = r["frequency"] ?: r["channel.frequency"] ?: r["channel"] ?: "",
                disabled = r["disabled"] == "true", running = r["running"] == "true",
                hidden = (r["hide-ssid"] ?: r["configuration.hide-ssid"]) == "true",
                secured = secured,
                master = r["master-interface"] ?: r["master"] ?: ""
            )
        }
    }

    suspend fun clients(s: Stack): List<Client> {
        // MAC → IP via les baux DHCP (best-effort, peut être vide)
        val leases = repo.listTable("/ip/dhcp-server/lease").getOrDefault(emptyList())
            .associate { (it["mac-address"] ?: "").uppercase(Locale.ROOT) to (it["address"] ?: "") }
        val rows = repo.listTable("${s.base}/registration-table").getOrDefault(emptyList())
        // Lease keys and the lookup key are both uppercased with Locale.ROOT, so a case difference
        // in the MAC still finds the IP. When several leases share a MAC, associate keeps the last
        // address.
        return rows.map { r ->
            val mac = r["mac-address"] ?: ""
            // The signal is cut at '@' and parsed, so "-62@..." gives -62; non-numeric text gives
            // null, which bars() maps to 0. The rate prefers tx-rate over rx-rate.
            Client(
                id = r[".id"] ?: "",
                mac = mac,
                iface = r["interface"] ?: "",
                // `signal-strength` ou `signal` ; on garde la partie avant `@`.
                signal = (r["signal-strength"] ?: r["signal"])?.substringBefore('@')?.trim()?.toIntOrNull(),
                rate = r["tx-rate"] ?: r["rx-rate"] ?: "",
                uptime = r["uptime"] ?: "",
                ip = leases[mac.uppercase(Locale.ROOT)] ?: ""
            )
        }
    }

    /**
     * Writes yes/no for the disabled flag, while radios() reads the flag back by comparing it with
     * "true".
     */
    suspend fun setEnabled(s: Stack, r: Radio, on: Boolean): Result<Unit> =
        repo.setRow(s.base, r.id, mapOf("disabled" to if (on) "no" else "yes"))

    /** Applique le nom (SSID) et optionnellement le mot de passe. password == null → inchangé ;
     *  password vide → réseau ouvert. */
    suspend fun configure(s: Stack, r: Radio, ssid: String, password: String?, hidden: Boolean): Result<Unit> = runCatching {
        // The length is checked on the untrimmed SSID, but the trimmed value is what gets written.
        require(ssid.isNotBlank() && ssid.length <= 32) { "Nom du réseau : 1 à 32 caractères." }
        // A null or empty password skips the length check, since both are valid: unchanged and
        // open network.
        if (!password.isNullOrEmpty()) {
            require(password.length in 8..63) { "Mot de passe : 8 à 63 caractères (ou vide pour un réseau ouvert)." }
        }
        if (s == Stack.LEGACY) {
            // Legacy : SSID sur l'interface, sécurité via un security-profile
            val p = mutableMapOf("ssid" to ssid.trim(), "hide-ssid" to if (hidden) "yes" else "no")
            if (password != null) {
                // The profile name is derived from the radio name, for example "wlan 1" becomes
                // "jpc-wlan1". Re-running configure() reuses the same profile instead of creating
                // another.
                val profName = "jpc-" + r.name.filter { it.isLetterOrDigit() || it in "-_" }
                val profParams = if (password.isEmpty()) mapOf("mode" to "none")
                else mapOf("mode" to "dynamic-keys", "authentication-types" to "wpa2-psk",
                    "wpa2-pre-shared-key" to password, "unicast-ciphers" to "aes-ccm", "group-ciphers" to "aes-ccm")
                // Looks the profile up by name so an existing one is updated instead of
                // duplicated. A failed lookup is treated as absent and leads to an add.
                val existing = repo.listTable("/interface/wireless/security-profiles", mapOf("name" to profName))
                    .getOrDefault(emptyList()).firstOrNull()
                if (existing == null) repo.addRow("/interface/wireless/security-profiles", profParams + ("name" to profName)).getOrThrow()
                else repo.setRow("/interface/wireless/security-profiles", existing.getValue(".id"), profParams).getOrThrow()
                // The interface is pointed at the profile only after the add or update succeeded,
                // because getOrThrow aborts earlier on failure.
                p["security-profile"] = profName
            }
            repo.setRow(s.base, r.id, p).getOrThrow()
        } else {
            // wifi / wifiwave2 : SSID/hide et sécurité sont sur le même enregistrement d'interface.
            val p = mutableMapOf("configuration.ssid" to ssid.trim(), "configuration.hide-ssid" to if (hidden) "yes" else "no")
            if (password != null) {
                // An empty authentication-types list makes the network open, and the old
                // passphrase is left as it was.
                if (password.isEmpty()) p["security.authentication-types"] = ""
                else { p["security.authentication-types"] = "wpa2-psk,wpa3-psk"; p["security.passphrase"] = password }
            }
            repo.setRow(s.base, r.id, p).getOrThrow()
        }
    }

    /** Déconnecte un client (supprime son entrée d'enregistrement). */
    suspend fun disconnect(s: Stack, c: Client): Result<Unit> =
        repo.removeRow("${s.base}/registration-table", c.id)

    /** Empêche durablement un appareil de se reconnecter via la liste d'accès WiFi
     *  (legacy : access-list+authentication=no ; sinon : action=reject), puis le déconnecte. */
    suspend fun block(s: Stack, c: Client): Result<Unit> = runCatching {
        // Legacy rules refuse authentication and forwarding. The other stacks use action=reject.
        // Both carry the comment that blocked() filters on.
        if (s == Stack.LEGACY) {
            repo.addRow("/interface/wireless/access-list", mapOf(
                "mac-address" to c.mac, "authentication" to "no", "forwarding" to "no", "comment" to "jpc bloque")).getOrThrow()
        } else {
            repo.addRow("${s.base}/access-list", mapOf(
                "mac-address" to c.mac, "action" to "reject", "comment" to "jpc bloque")).getOrThrow()
        }
        // A failed disconnect is ignored, so block() succeeds as soon as the access-list row
        // exists and the client drops at its next reconnect attempt.
        runCatching { disconnect(s, c) }   // coupe tout de suite sa session courante
        Unit
    }

    /** MAC actuellement bloquées par le module (taggées « jpc bloque ») → (id_entrée, MAC). */
    suspend fun blocked(s: Stack): List<Pair<String, String>> =
        repo.listTable("${s.base}/access-list").getOrDefault(emptyList())
            .filter { it["comment"] == "jpc bloque" }
            .map { (it[".id"] ?: "") to (it["mac-address"] ?: "") }

    /** Débloque une MAC (supprime son entrée d'accès). */
    suspend fun unblock(s: Stack, id: String): Result<Unit> =
        repo.removeRow("${s.base}/access-list", id)

    /**
     * Thresholds fall in 10 dB steps: -55 and above gives 4, -70 gives 2, -90 or null gives 0.
     */
    companion object {
        /** Barres de signal 0..4 à partir d'une valeur en dBm. */
        fun bars(dbm: Int?): Int = when {
            dbm == null -> 0
            dbm >= -55 -> 4
            dbm >= -65 -> 3
            dbm >= -75 -> 2
            dbm >= -85 -> 1
            else -> 0
        }
    }
}
