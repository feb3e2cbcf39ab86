/*
 * Typed settings layer over a SecureStorage key–value store: each property or accessor converts
 * its value to a string under a fixed key, and applies a default when the key is absent or does
 * not parse. Most settings are global. A subset is scoped per router: while activeRouterId is set,
 * scopedGet reads the key prefixed with "r_<id>_" and falls back to the bare global key, and
 * scopedPut writes only the prefixed form. Callers must set activeRouterId before touching scoped
 * properties, or reads and writes land on the global keys. Export, import and clear functions move
 * the scoped and global lists as plain string maps, and other per-router data takes an explicit
 * routerId instead of using the active router.
 */
package com.obtelin.ticket.data.prefs

import com.obtelin.ticket.data.conso.ConsoSettings
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.platform.secureRandomIndex
import kotlin.random.Random

/**
 * Préférences persistantes, adossées au [SecureStorage].
 */
class AppPreferences(private val storage: SecureStorage) {

    /**
     * These strings are the persisted storage keys, so changing one leaves any value already saved
     * under the old name unreachable.
     */
    private companion object {
        const val KEY_LANGUAGE = "pref_language" // "FR" par défaut
        const val KEY_THEME = "pref_dark_theme" // absent = null, sinon "true"/"false"
        const val KEY_OPERATOR = "pref_operator_name" // nom de l'opérateur du poste
        /**
         * For scoped settings like this one, values are written as r_<routerId>_<key>, and the
         * bare key only serves as the fallback read by scopedGet.
         */
        const val KEY_BUSINESS = "pref_business_name" // nom commercial (clé scopée)
        const val KEY_CURRENCY = "pref_currency" // devise d'affichage (ex: CDF)
        const val KEY_PORTAL = "pref_portal_template" // modèle du portail
        const val KEY_HOTSPOT_DNS = "pref_hotspot_dns" // adresse web de la zone WiFi
        const val KEY_VOUCHER_DESIGN = "pref_voucher_design" // design des tickets (CARD par défaut)
        const val KEY_PORTAL_VERSION = "pref_deployed_portal_version" // version déployée du portail
        const val KEY_PRINTER_ADDRESS = "pref_printer_address" // dernière imprimante (clé scopée)
        const val KEY_MONITOR = "pref_monitor_enabled" // alertes connectivité active ?
        const val KEY_MONITOR_INTERVAL = "pref_monitor_interval" // période de sondage (s)
        const val KEY_FLEET_REFRESH = "pref_fleet_refresh" // période de la vision d'ensemble (s)
        const val KEY_SOUND = "pref_sound_enabled" // sons de la vision d'ensemble
        const val KEY_PIN = "pref_app_pin" // PIN de l'application
        const val KEY_CLOUD_TOKEN = "pref_cloud_token" // jeton cloud optionnel
        const val KEY_CLOUD_BASE = "pref_cloud_base_url" // URL de l'API cloud
        const val KEY_VPS_API_BASE = "pref_vps_api_base_url" // URL de base de l'API VPS
        const val KEY_VPS_EDGE_URL = "pref_vps_edge_url" // URL edge du VPS
        const val KEY_IGNORED_LAN = "pref_ignored_lan_routers" // IP masquées du radar LAN (","-séparées)
        const val KEY_MNDP_TARGET = "pref_mndp_target" // cible MNDP (vide = diffusion)
        const val KEY_MNDP_PORT = "pref_mndp_port" // port UDP MNDP
        const val KEY_SCAN_PREFIX = "pref_scan_prefix" // sous-réseau sondé (vide = réseaux locaux)
        const val KEY_VPS_API_TOKEN = "pref_vps_api_token" // jeton de l'API VPS
        const val KEY_CLOUD_BACKUP_AT = "pref_cloud_backup_at" // dernière sauvegarde cloud réussie
        const val KEY_CLOUD_SYNC_AT = "pref_cloud_sync_at" // dernière synchronisation automatique
        const val KEY_DATA_ACCOUNT = "pref_data_account_id" // compte propriétaire des données cloud
        const val KEY_DEVICE_ID = "pref_device_id" // identifiant de poste
        const val KEY_CLOUD_SESSION = "pref_cloud_session" // profil de session mis en cache
        const val KEY_GOOGLE_CLIENT = "pref_google_client_id" // identifiant Google Sign-In mis en cache
        const val KEY_LAST_EMAIL = "pref_last_signin_email" // dernier e-mail saisi
        // Comptes cloud enregistrés sur cet appareil (JSON).
        const val KEY_SAVED_ACCOUNTS = "pref_saved_cloud_accounts"
        const val KEY_DEV_MODE = "pref_developer_mode" // outils développeur
        const val KEY_ACTIVATION_DECIDED = "pref_activation_decided" // parcours d'activation déjà présenté
        const val KEY_ALERT_LOG = "pref_alert_log" // historique des alertes (JSON)
        const val KEY_UPDATE_DISMISSED = "pref_update_dismissed_code" // build « plus tard » du dialogue
        const val KEY_UPDATE_AUTO_WIFI = "pref_update_auto_wifi" // téléchargement auto sur Wi-Fi
        const val KEY_ONBOARDING_SEEN = "pref_onboarding_seen" // premiers pas déjà présentés
        /**
         * cloudBaseUrl never stores this value and removes the key instead, so
         * isDefaultCloudServer can detect the default simply by the key being absent.
         */
        const val DEFAULT_CLOUD_BASE_URL = "https://service.example"
    }

    /** Identifiant cloud (VPS) associé à un routeur local. */
    fun vpsRouterId(routerId: String): String? = storage.get("vps_router_id_$routerId")
    /**
     * The key embeds the local id without the r_ prefix, so this mapping ignores activeRouterId
     * and is not removed by clearScopedSettings.
     */
    fun setVpsRouterId(routerId: String, cloudId: String) {
        storage.put("vps_router_id_$routerId", cloudId)
    }

    /**
     * Routeur actif. Les réglages scopés par routeur sont lus/écrits à travers lui.
     */
    var activeRouterId: String? = null

    // Réglages qui suivent le routeur actif (les autres restent globaux à toute la flotte).
    // La lecture retombe sur la clé globale quand la clé du routeur est absente ou
    // qu'aucun routeur n'est actif.
    private fun scopedGet(key: String): String? {
        // A local copy is needed because a mutable property cannot be smart-cast to non-null after
        // the check.
        val rid = activeRouterId
        // Example: with activeRouterId "a1" and key pref_currency, it reads r_a1_pref_currency
        // first and then pref_currency, so a router that has no value of its own inherits the
        // global one.
        return if (rid != null) storage.get("r_${rid}_$key") ?: storage.get(key)
        else storage.get(key)
    }

    private fun scopedPut(key: String, value: String) {
        val rid = activeRouterId
        // While a router is active, the global key is never written, so changing one router's
        // setting does not shift the fallback that other routers see. With no active router, the
        // write updates that shared fallback itself.
        storage.put(if (rid != null) "r_${rid}_$key" else key, value)
    }

    /** Réglages strictement propres à un routeur, copiés dans l'export. */
    private val scopedKeys = listOf(
        KEY_BUSINESS,
        KEY_CURRENCY,
        KEY_PORTAL,
        KEY_HOTSPOT_DNS,
        KEY_VOUCHER_DESIGN,
        KEY_PORTAL_VERSION,
        KEY_PRINTER_ADDRESS,
    )

    /** Réglages globaux de l'app, exportables comme les réglages scopés. */
    private val globalKeys = listOf(
        KEY_LANGUAGE,
        KEY_OPERATOR,
        KEY_THEME,
        KEY_SOUND,
    )

    /**
     * Reads only the router-prefixed keys, never the global fallback, and maps them back to bare
     * names, e.g. {pref_currency: "USD"}. Missing keys are skipped, so an empty map means that
     * router stored nothing of its own. Voucher options and generator settings also go through
     * scopedPut but are not listed in scopedKeys, so they are not included.
     */
    fun exportScopedSettings(routerId: String): Map<String, String> =
        scopedKeys.mapNotNull { k -> storage.get("r_${routerId}_$k")?.let { k to it } }.toMap()

    fun importScopedSettings(routerId: String, values: Map<String, String>) {
        // Keys outside scopedKeys are silently dropped. Keys missing from the map keep their
        // current values, so an import merges rather than replaces.
        values.forEach { (k, v) -> if (k in scopedKeys) storage.put("r_${routerId}_$k", v) }
    }

    /** Efface les réglages propres à ce routeur. */
    fun clearScopedSettings(routerId: String) = scopedKeys.forEach { storage.remove("r_${routerId}_$it") }

    /**
     * Only keys actually present are returned; defaults such as "FR" for the language are not
     * filled in.
     */
    fun exportGlobalSettings(): Map<String, String> =
        globalKeys.mapNotNull { k -> storage.get(k)?.let { k to it } }.toMap()

    fun importGlobalSettings(values: Map<String, String>) {
        // Same filter as the scoped import: unknown keys are ignored and absent ones are left
        // untouched.
        values.forEach { (k, v) -> if (k in globalKeys) storage.put(k, v) }
    }

    // ── Langue et apparence ──
    var language: String
        get() = storage.get(KEY_LANGUAGE) ?: "FR"
        set(value) = storage.put(KEY_LANGUAGE, value)

    /**
     * Tri-state: no key gives null, a stored "true" gives true, and any other stored string reads
     * as false. Assigning null removes the key rather than storing text.
     */
    var darkThemeOverride: Boolean?
        get() = storage.get(KEY_THEME)?.let { it == "true" }
        set(value) = if (value == null) storage.remove(KEY_THEME) else storage.put(KEY_THEME, value.toString())

    /**
     * Global and exportable; an empty string stands for no name.
     */
    var operatorName: String
        get() = storage.get(KEY_OPERATOR) ?: ""
        set(value) = storage.put(KEY_OPERATOR, value)

    // ── Marque : propre à chaque routeur ──
    var businessName: String
        get() = scopedGet(KEY_BUSINESS) ?: "ObteLin Ticket"
        set(value) = scopedPut(KEY_BUSINESS, value)

    /**
     * Scoped; "CDF" is used only when neither the router key nor the global key exists.
     */
    var currency: String
        get() = scopedGet(KEY_CURRENCY) ?: "CDF"
        set(value) = scopedPut(KEY_CURRENCY, value)

    /** Devise d'un routeur précis, avec repli sur les réglages globaux. */
    fun currencyForRouter(routerId: String?): String =
        routerId?.let { storage.get("r_${it}_$KEY_CURRENCY") } ?: storage.get(KEY_CURRENCY) ?: "CDF"

    /**
     * Like the other branding properties, the default here applies only after both the router key
     * and the global fallback are missing.
     */
    var portalTemplate: String
        get() = scopedGet(KEY_PORTAL) ?: "obtelin"
        set(value) = scopedPut(KEY_PORTAL, value)

    /**
     * Scoped; defaults to "wifi.zone" when neither the router key nor the global key is set.
     */
    var hotspotDns: String
        get() = scopedGet(KEY_HOTSPOT_DNS) ?: "wifi.zone"
        set(value) = scopedPut(KEY_HOTSPOT_DNS, value)

    /**
     * Scoped design choice; "CARD" is returned when nothing is stored.
     */
    var voucherDesign: String
        get() = scopedGet(KEY_VOUCHER_DESIGN) ?: "CARD"
        set(value) = scopedPut(KEY_VOUCHER_DESIGN, value)

    /** Options de design des tickets, propres au routeur. */
    var voucherShowPrice: Boolean
        get() = scopedGet("voucher_show_price") != "false"
        set(value) = scopedPut("voucher_show_price", value.toString())

    /**
     * Opt-in, unlike voucherShowPrice above: only a stored "true" turns it on, and absence or any
     * other value means off.
     */
    var voucherCutGuides: Boolean
        get() = scopedGet("voucher_cut_guides") == "true"
        set(value) = scopedPut("voucher_cut_guides", value.toString())

    /**
     * Opt-in in the same way: off unless the stored value is exactly "true".
     */
    var voucherMonochrome: Boolean
        get() = scopedGet("voucher_monochrome") == "true"
        set(value) = scopedPut("voucher_monochrome", value.toString())

    /**
     * Truncated to 120 characters on write only; the getter returns whatever is stored.
     */
    var voucherFooter: String
        get() = scopedGet("voucher_footer") ?: ""
        set(value) = scopedPut("voucher_footer", value.take(120))

    /** Réglages du générateur de tickets, propres à chaque routeur. */
    var lastTicketCount: Int
        get() = scopedGet("last_ticket_count")?.toIntOrNull() ?: 1
        set(value) = scopedPut("last_ticket_count", value.toString())

    /**
     * Cut to 20 characters before saving.
     */
    var lastTicketPrefix: String
        get() = scopedGet("last_ticket_prefix") ?: ""
        set(value) = scopedPut("last_ticket_prefix", value.take(20))

    /**
     * Stored as given; "all" is returned when unset.
     */
    var lastTicketServer: String
        get() = scopedGet("last_ticket_server") ?: "all"
        set(value) = scopedPut("last_ticket_server", value)

    /**
     * No range check: a stored non-number falls back to 8, but any integer that parses is returned
     * as is.
     */
    var lastTicketPinLength: Int
        get() = scopedGet("last_ticket_pin_len")?.toIntOrNull() ?: 8
        set(value) = scopedPut("last_ticket_pin_len", value.toString())

    /**
     * Stored without validation; "VOUCHER_CODE" is the value returned when absent.
     */
    var lastCredentialType: String
        get() = scopedGet("last_credential_type") ?: "VOUCHER_CODE"
        set(value) = scopedPut("last_credential_type", value)

    /**
     * Stored without validation; "NUMBERS" is the value returned when absent.
     */
    var lastCharMode: String
        get() = scopedGet("last_char_mode") ?: "NUMBERS"
        set(value) = scopedPut("last_char_mode", value)

    /** Version du portail actuellement déployée sur ce routeur (vide = jamais). */
    var deployedPortalVersion: String
        get() = scopedGet(KEY_PORTAL_VERSION) ?: ""
        set(value) = scopedPut(KEY_PORTAL_VERSION, value)

    /** Réglages du Studio pages (JSON), propres à chaque routeur ; null efface. */
    fun studioPortal(routerId: String): String? = storage.get("r_${routerId}_studio_portal")
    /**
     * Uses the explicit routerId, not activeRouterId. It is outside scopedKeys, so it is neither
     * exported nor erased by clearScopedSettings; only a null argument removes it.
     */
    fun setStudioPortal(routerId: String, json: String?) {
        if (json == null) storage.remove("r_${routerId}_studio_portal")
        else storage.put("r_${routerId}_studio_portal", json)
    }

    /**
     * Scoped, so each router keeps its own last printer while falling back to the global one.
     */
    var printerAddress: String
        get() = scopedGet(KEY_PRINTER_ADDRESS) ?: ""
        set(value) = scopedPut(KEY_PRINTER_ADDRESS, value)

    // ── Surveillance en arrière-plan ──
    var monitorEnabled: Boolean
        get() = storage.get(KEY_MONITOR) != "false" // On by default
        set(value) = storage.put(KEY_MONITOR, value.toString())

    /**
     * Defaults to 60 and has no bounds, unlike expiryRetentionDays, so callers receive any stored
     * integer, including zero or negative values.
     */
    var monitorIntervalSec: Int
        get() = storage.get(KEY_MONITOR_INTERVAL)?.toIntOrNull() ?: 60
        set(value) = storage.put(KEY_MONITOR_INTERVAL, value.toString())

    // ── Gardien d'expiration ──
    var expiryGuardEnabled: Boolean
        get() = storage.get("pref_expiry_guard") != "false" // activé par défaut
        set(value) = storage.put("pref_expiry_guard", value.toString())

    /** Jours de garde des tickets expirés, bornés à -1..365 (7 par défaut). */
    var expiryRetentionDays: Int
        get() = storage.get("pref_expiry_retention")?.toIntOrNull()?.coerceIn(-1, 365) ?: 7
        set(value) = storage.put("pref_expiry_retention", value.coerceIn(-1, 365).toString())

    /**
     * Notifications d'activité : master et types activables séparément (tout sur « oui » par défaut).
     */
    var activityNotifications: Boolean
        get() = storage.get("pref_activity_notif") != "false"
        set(value) = storage.put("pref_activity_notif", value.toString())

    /** Heure (0–23) de la synthèse quotidienne. */
    var dailyReportHour: Int
        get() = storage.get("pref_daily_report_hour")?.toIntOrNull()?.coerceIn(0, 23) ?: 20
        set(value) = storage.put("pref_daily_report_hour", value.coerceIn(0, 23).toString())

    /**
     * Opt-out like the other notification flags: absence or any value other than "false" reads as
     * enabled.
     */
    var notifySales: Boolean
        get() = storage.get("pref_notif_sales") != "false"
        set(value) = storage.put("pref_notif_sales", value.toString())

    /**
     * Opt-out: enabled unless "false" is stored.
     */
    var notifyExpired: Boolean
        get() = storage.get("pref_notif_expired") != "false"
        set(value) = storage.put("pref_notif_expired", value.toString())

    /**
     * Opt-out: enabled unless "false" is stored.
     */
    var notifyRemoved: Boolean
        get() = storage.get("pref_notif_removed") != "false"
        set(value) = storage.put("pref_notif_removed", value.toString())

    /**
     * Opt-out: enabled unless "false" is stored.
     */
    var notifyExpiringSoon: Boolean
        get() = storage.get("pref_notif_soon") != "false"
        set(value) = storage.put("pref_notif_soon", value.toString())

    /**
     * Opt-out: enabled unless "false" is stored.
     */
    var dailyReportEnabled: Boolean
        get() = storage.get("pref_notif_daily") != "false"
        set(value) = storage.put("pref_notif_daily", value.toString())

    /** Quota restant (-2 par défaut). */
    var quotaRemaining: Int
        get() = storage.get("quota_remaining")?.toIntOrNull() ?: -2
        set(value) = storage.put("quota_remaining", value.toString())

    /**
     * Plain string with no format check; empty when never set.
     */
    var quotaMonth: String
        get() = storage.get("quota_month") ?: ""
        set(value) = storage.put("quota_month", value)

    /**
     * Plain string with no format check; empty when never set.
     */
    var quotaAlerted: String
        get() = storage.get("quota_alerted") ?: ""
        set(value) = storage.put("quota_alerted", value)

    /** Consommation locale en attente (jamais négative). */
    var quotaPendingUsed: Int
        get() = storage.get("quota_pending")?.toIntOrNull() ?: 0
        set(value) = storage.put("quota_pending", value.coerceAtLeast(0).toString())

    /** Journal persistant des tickets vus (par routeur). */
    fun expiryJournalJson(routerId: String): String = storage.get("r_${routerId}_expiry_journal") ?: "[]"
    /**
     * Stored under r_<routerId>_expiry_journal with an explicit id. The getter falls back to "[]",
     * so a parser always receives a JSON array, empty when nothing has been saved.
     */
    fun setExpiryJournalJson(routerId: String, value: String) = storage.put("r_${routerId}_expiry_journal", value)

    /** Le journal a-t-il déjà été amorcé ? */
    fun expiryJournalStarted(routerId: String): Boolean = storage.get("r_${routerId}_expiry_journal_on") == "1"
    /**
     * Stores "1", and the reader accepts only that value. Nothing in this class resets the flag.
     */
    fun setExpiryJournalStarted(routerId: String) = storage.put("r_${routerId}_expiry_journal_on", "1")

    /** Instantané des tickets, par routeur. */
    fun voucherSnapshot(routerId: String): String = storage.get("r_${routerId}_voucher_snapshot") ?: ""
    /**
     * The default is the empty string, not "[]", so readers must handle an empty value separately
     * from an empty list.
     */
    fun setVoucherSnapshot(routerId: String, value: String) = storage.put("r_${routerId}_voucher_snapshot", value)

    /** Jour de la dernière synthèse quotidienne du routeur. */
    fun lastDailyReport(routerId: String): String = storage.get("r_${routerId}_daily_report") ?: ""
    /**
     * Overwrites the previous day for that router; the format is whatever the caller passes.
     */
    fun setLastDailyReport(routerId: String, day: String) = storage.put("r_${routerId}_daily_report", day)

    /** Historique de consommation du routeur (texte de Consumption.encode), null avant le premier relevé. */
    fun consoHistory(routerId: String): String? = storage.get("r_${routerId}_conso_history")
    fun setConsoHistory(routerId: String, value: String) = storage.put("r_${routerId}_conso_history", value)

    /** Réglages de consommation du routeur : quota (Go) et jour de début du cycle. */
    fun consoSettings(routerId: String): ConsoSettings = ConsoSettings(
        storage.get("r_${routerId}_conso_quota")?.toDoubleOrNull(), storage.get("r_${routerId}_conso_cycle")?.toIntOrNull() ?: 1,
    )
    fun setConsoSettings(routerId: String, s: ConsoSettings) {
        s.quotaGb?.let { storage.put("r_${routerId}_conso_quota", it.toString()) } ?: storage.remove("r_${routerId}_conso_quota")
        storage.put("r_${routerId}_conso_cycle", s.cycleDay.toString())
    }

    /** Résumé du dernier passage du gardien. */
    fun expiryGuardSummary(routerId: String): String? = storage.get("r_${routerId}_expiry_summary")
    /**
     * Returns null until the first summary for that router is written.
     */
    fun setExpiryGuardSummary(routerId: String, value: String) = storage.put("r_${routerId}_expiry_summary", value)

    /** Indices de route mémorisés, stockés sous la clé fournie telle quelle. */
    fun routeHint(key: String): String? = storage.get(key)
    /**
     * The key is used verbatim with no prefix, so callers must choose keys that do not collide
     * with the other keys stored here.
     */
    fun setRouteHint(key: String, value: String) = storage.put(key, value)

    /** État de connectivité et compteur de pannes consécutives par routeur surveillé. */
    fun monitorLastState(routerId: String): Boolean? = storage.get("mon_state_$routerId")?.let { it == "up" }
    /**
     * Saved as "up" or "down". The reader maps "up" to true, any other stored text to false, and a
     * missing key to null, which means no state has been recorded yet.
     */
    fun setMonitorLastState(routerId: String, up: Boolean) = storage.put("mon_state_$routerId", if (up) "up" else "down")
    /**
     * Returns 0 when nothing is stored or the value does not parse.
     */
    fun monitorFailCount(routerId: String): Int = storage.get("mon_fail_$routerId")?.toIntOrNull() ?: 0
    /**
     * Stores the count as given; writing 0 is the only way this class resets it.
     */
    fun setMonitorFailCount(routerId: String, n: Int) = storage.put("mon_fail_$routerId", n.toString())

    /** État Internet du WAN par routeur surveillé ("1"/"0"/absent). */
    fun monitorLastInternet(routerId: String): Boolean? = storage.get("mon_inet_$routerId")?.let { it == "1" }
    /**
     * Saved as "1" or "0". The reader treats only "1" as up and returns null when nothing has been
     * recorded.
     */
    fun setMonitorLastInternet(routerId: String, up: Boolean) = storage.put("mon_inet_$routerId", if (up) "1" else "0")
    /**
     * Overview refresh period in seconds, defaulting to 30 with no bounds.
     */
    var fleetRefreshSec: Int
        get() = storage.get(KEY_FLEET_REFRESH)?.toIntOrNull() ?: 30
        set(value) = storage.put(KEY_FLEET_REFRESH, value.toString())

    /**
     * Global and part of globalKeys, so it travels with exportGlobalSettings.
     */
    var soundEnabled: Boolean
        get() = storage.get(KEY_SOUND) != "false" // On by default
        set(value) = storage.put(KEY_SOUND, value.toString())

    /**
     * Kept as a single comma-joined string under one key, not as separate entries.
     */
    var ignoredLanRouters: Set<String>
        get() {
            // A missing key is treated as the empty string, which parses to an empty set.
            val raw = storage.get(KEY_IGNORED_LAN) ?: ""
            // Example: "a,,b,a" gives {a, b}; blank pieces are dropped and duplicates collapse.
            // Entries are not trimmed, so " b" and "b" stay distinct.
            return raw.split(",").filter { it.isNotBlank() }.toSet()
        }
        set(value) {
            // An empty set removes the key rather than storing "". Entries that contain a comma
            // would come back split on the next read.
            if (value.isEmpty()) storage.remove(KEY_IGNORED_LAN)
            else storage.put(KEY_IGNORED_LAN, value.joinToString(","))
        }

    /**
     * Where router discovery sends its MNDP probe: null (unset or blank) broadcasts on every
     * interface, a host gets the probe alone on [mndpPort].
     */
    var mndpTarget: String?
        get() = storage.get(KEY_MNDP_TARGET)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) storage.remove(KEY_MNDP_TARGET) else storage.put(KEY_MNDP_TARGET, value.trim())

    var mndpPort: Int
        get() = storage.get(KEY_MNDP_PORT)?.toIntOrNull() ?: 5678
        set(value) = storage.put(KEY_MNDP_PORT, value.toString())

    /**
     * Subnet prefix (e.g. "192.168.88") that router discovery probes instead of the local
     * subnets and gateways; null (unset or blank) uses those.
     */
    var scanPrefix: String?
        get() = storage.get(KEY_SCAN_PREFIX)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) storage.remove(KEY_SCAN_PREFIX) else storage.put(KEY_SCAN_PREFIX, value.trim())

    /**
     * A blank stored token reads as null, and assigning null or blank removes the key.
     */
    var cloudToken: String?
        get() = storage.get(KEY_CLOUD_TOKEN)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) storage.remove(KEY_CLOUD_TOKEN) else storage.put(KEY_CLOUD_TOKEN, value)

    /**
     * Never null: falls back to the default base URL whenever the stored value is missing or
     * blank.
     */
    var cloudBaseUrl: String
        get() = storage.get(KEY_CLOUD_BASE)?.takeIf { it.isNotBlank() } ?: DEFAULT_CLOUD_BASE_URL
        set(value) {
            // Trims surrounding whitespace and then every trailing slash, so "abc//" is stored as
            // "abc".
            val clean = value.trim().trimEnd('/')
            // Blank input or the default itself removes the key, so isDefaultCloudServer stays
            // true and the getter goes back to the default.
            if (clean.isBlank() || clean == DEFAULT_CLOUD_BASE_URL) storage.remove(KEY_CLOUD_BASE)
            else storage.put(KEY_CLOUD_BASE, clean)
        }

    /** True when using the default cloud server. */
    fun isDefaultCloudServer(): Boolean =
        storage.get(KEY_CLOUD_BASE).isNullOrBlank()

    /**
     * Normalized on write like cloudBaseUrl but with no default: null when unset or blank.
     */
    var vpsApiBaseUrl: String?
        get() = storage.get(KEY_VPS_API_BASE)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) storage.remove(KEY_VPS_API_BASE)
        else storage.put(KEY_VPS_API_BASE, value.trim().trimEnd('/'))

    /**
     * Same normalization as vpsApiBaseUrl; trailing slashes are removed before storing.
     */
    var vpsEdgeUrl: String?
        get() = storage.get(KEY_VPS_EDGE_URL)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) storage.remove(KEY_VPS_EDGE_URL)
        else storage.put(KEY_VPS_EDGE_URL, value.trim().trimEnd('/'))

    /**
     * Unlike the URLs, the token is stored untrimmed; null or blank removes it.
     */
    var vpsApiToken: String?
        get() = storage.get(KEY_VPS_API_TOKEN)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) storage.remove(KEY_VPS_API_TOKEN)
        else storage.put(KEY_VPS_API_TOKEN, value)

    /**
     * Turning it off removes the key, so only a stored "true" enables developer mode.
     */
    var developerMode: Boolean
        get() = storage.get(KEY_DEV_MODE) == "true"
        set(value) = if (value) storage.put(KEY_DEV_MODE, "true") else storage.remove(KEY_DEV_MODE)

    /**
     * Reads 0 when absent or unparsable, which also marks that no successful backup has been
     * recorded.
     */
    var lastCloudBackupMs: Long
        get() = storage.get(KEY_CLOUD_BACKUP_AT)?.toLongOrNull() ?: 0L
        set(value) = storage.put(KEY_CLOUD_BACKUP_AT, value.toString())

    /** Time of the last auto sync with the cloud; 0 when none. */
    var lastCloudSyncMs: Long
        get() = storage.get(KEY_CLOUD_SYNC_AT)?.toLongOrNull() ?: 0L
        set(value) = storage.put(KEY_CLOUD_SYNC_AT, value.toString())

    /**
     * A blank value is treated as absent in both directions.
     */
    var dataAccountId: String?
        get() = storage.get(KEY_DATA_ACCOUNT)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) storage.remove(KEY_DATA_ACCOUNT)
        else storage.put(KEY_DATA_ACCOUNT, value)

    /**
     * Null or blank clears the cached session; the stored text is returned as is.
     */
    var cloudSessionCache: String?
        get() = storage.get(KEY_CLOUD_SESSION)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) storage.remove(KEY_CLOUD_SESSION)
        else storage.put(KEY_CLOUD_SESSION, value)

    /** Configuration du support in-app (JSON, "{}" par défaut). */
    var supportConfigJson: String
        get() = storage.get("pref_support_config") ?: "{}"
        set(value) = storage.put("pref_support_config", value)

    /**
     * Trimmed on write, and blank input removes the key. The getter returns "" rather than null
     * when nothing is cached.
     */
    var googleClientIdCache: String
        get() = storage.get(KEY_GOOGLE_CLIENT) ?: ""
        set(value) { if (value.isBlank()) storage.remove(KEY_GOOGLE_CLIENT) else storage.put(KEY_GOOGLE_CLIENT, value.trim()) }

    /**
     * Trimmed before saving; an empty string is stored, not removed.
     */
    var lastSignInEmail: String
        get() = storage.get(KEY_LAST_EMAIL) ?: ""
        set(value) = storage.put(KEY_LAST_EMAIL, value.trim())
    /**
     * Defaults to "[]" so parsing always starts from a valid empty array.
     */
    var savedCloudAccountsJson: String
        get() = storage.get(KEY_SAVED_ACCOUNTS) ?: "[]"
        set(value) = storage.put(KEY_SAVED_ACCOUNTS, value)

    /**
     * false removes the key; only a stored "true" counts as decided.
     */
    var activationDecided: Boolean
        get() = storage.get(KEY_ACTIVATION_DECIDED) == "true"
        set(value) = if (value) storage.put(KEY_ACTIVATION_DECIDED, "true") else storage.remove(KEY_ACTIVATION_DECIDED)

    /**
     * Generated lazily on the first call and persisted, so later calls return the same id.
     */
    fun deviceId(): String {
        // An id that is already stored is returned unchanged, so generation happens only while the
        // key is absent.
        storage.get(KEY_DEVICE_ID)?.let { return it }
        // 16 characters, each drawn from the 16 lowercase hex digits.
        val suffix = (1..16).joinToString("") { "0123456789abcdef".random(Random.Default).toString() }
        // Saved before returning, so the value returned here is the one every later call reads
        // back.
        return suffix.also { storage.put(KEY_DEVICE_ID, it) }
    }

    // ── Protection par PIN de l'application ──
    fun getAppPin(): String? = storage.get(KEY_PIN)?.takeIf { it.isNotBlank() }

    /**
     * Derived on each access from getAppPin, so a blank stored PIN counts as no PIN.
     */
    val hasPin: Boolean
        get() = getAppPin() != null

    /**
     * Null or blank disables PIN protection by removing the key; any other string is stored as
     * given.
     */
    fun setPin(pin: String?) {
        if (pin.isNullOrBlank()) storage.remove(KEY_PIN)
        else storage.put(KEY_PIN, pin)
    }

    /**
     * Returns false when no PIN is set, because getAppPin then gives null, which never equals a
     * non-null String.
     */
    fun checkPin(pin: String): Boolean = getAppPin() == pin

    // ── Journal d'activité ──
    var activityLogJson: String
        get() = storage.get("pref_activity_log") ?: "[]"
        set(value) = storage.put("pref_activity_log", value)

    /**
     * Reads 0 when nothing is stored or the value does not parse.
     */
    var activityLastSeenMs: Long
        get() = storage.get("pref_activity_seen")?.toLongOrNull() ?: 0L
        set(value) = storage.put("pref_activity_seen", value.toString())

    /** Historique des alertes (JSON). */
    var alertLogJson: String
        get() = storage.get(KEY_ALERT_LOG) ?: "[]"
        set(value) = storage.put(KEY_ALERT_LOG, value)

    /**
     * Reads 0 when no build has been dismissed.
     */
    var dismissedUpdateCode: Long
        get() = storage.get(KEY_UPDATE_DISMISSED)?.toLongOrNull() ?: 0L
        set(value) = storage.put(KEY_UPDATE_DISMISSED, value.toString())

    /** Identité stable d'installation, générée une fois puis conservée. */
    val installId: String
        get() = storage.get("app_install_id") ?: run {
            // Each of the 32 characters is picked with secureRandomIndex from this 16-character
            // alphabet.
            val hex = "0123456789abcdef"
            val id = buildString { repeat(32) { append(hex[secureRandomIndex(hex.length)]) } }
            // Persisted at once so every later access returns the same id; being a getter, the
            // property rereads storage on each access.
            storage.put("app_install_id", id)
            id
        }

    /**
     * Opt-out: on unless "false" is stored.
     */
    var autoDownloadUpdatesWifi: Boolean
        get() = storage.get(KEY_UPDATE_AUTO_WIFI) != "false"
        set(value) = storage.put(KEY_UPDATE_AUTO_WIFI, value.toString())

    /**
     * Empty string when no update is prepared.
     */
    var preparedUpdatePath: String
        get() = storage.get("pref_prepared_update_path") ?: ""
        set(value) = storage.put("pref_prepared_update_path", value)

    /**
     * Reads 0 when no prepared build code is stored.
     */
    var preparedUpdateCode: Long
        get() = storage.get("pref_prepared_update_code")?.toLongOrNull() ?: 0L
        set(value) = storage.put("pref_prepared_update_code", value.toString())

    // ── Premiers pas ──
    var onboardingSeen: Boolean
        get() = storage.get(KEY_ONBOARDING_SEEN) == "true"
        set(value) = if (value) storage.put(KEY_ONBOARDING_SEEN, "true") else storage.remove(KEY_ONBOARDING_SEEN)
}
