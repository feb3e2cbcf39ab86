/*
 * Shell commands of the start and settings: show/set the preferences that the jobs read,
 * export/import global and per-router settings, the app PIN, the captive-portal presets.
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.portal.PortalPresets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import kotlin.reflect.KMutableProperty0

/**
 * One preference as a reader plus a writer that parses text, so `settings show` and `settings set`
 * can treat every preference the same way whatever its type.
 */
private class Setting(val get: () -> Any?, val set: (String) -> Unit)

/**
 * Each helper returns a pair keyed by the Kotlin property name, which is the name users type after
 * `settings set`. `text` stores the string as given, so `name=` stores an empty string.
 */
private fun text(p: KMutableProperty0<String>) = p.name to Setting(p::get) { p.set(it) }
/**
 * A blank value is stored as null, so `vpsApiToken=` clears that preference.
 */
private fun optText(p: KMutableProperty0<String?>) = p.name to Setting(p::get) { p.set(it.ifBlank { null }) }
/**
 * Only the exact strings true or false are accepted, because toBooleanStrictOrNull is
 * case-sensitive; anything else throws with the setting's name.
 */
private fun flag(p: KMutableProperty0<Boolean>) = p.name to Setting(p::get) {
    p.set(it.toBooleanStrictOrNull() ?: throw IllegalArgumentException("${p.name}: true or false"))
}
/**
 * Anything toIntOrNull rejects, including a number too large for Int, throws here; no range is
 * checked.
 */
private fun number(p: KMutableProperty0<Int>) = p.name to Setting(p::get) {
    p.set(it.toIntOrNull() ?: throw IllegalArgumentException("${p.name}: not a number"))
}

/**
 * The map is rebuilt on every call and is bound through property references to the given
 * AppPreferences instance.
 */
private fun settings(p: AppPreferences): Map<String, Setting> = mapOf(
    text(p::businessName), text(p::currency), text(p::operatorName), text(p::language),
    text(p::hotspotDns), text(p::portalTemplate), text(p::voucherDesign), flag(p::voucherShowPrice),
    flag(p::voucherCutGuides), flag(p::voucherMonochrome), text(p::voucherFooter), text(p::printerAddress),
    flag(p::monitorEnabled), number(p::monitorIntervalSec), flag(p::expiryGuardEnabled),
    number(p::expiryRetentionDays), flag(p::notifySales), flag(p::notifyExpired), flag(p::notifyRemoved),
    flag(p::notifyExpiringSoon), flag(p::dailyReportEnabled), number(p::dailyReportHour),
    text(p::cloudBaseUrl), optText(p::vpsApiBaseUrl), optText(p::vpsEdgeUrl), optText(p::vpsApiToken),
    optText(p::mndpTarget), number(p::mndpPort), optText(p::scanPrefix),
)

fun settingsCommands(prefs: AppPreferences): List<Command> = listOf(
    Command("settings", "show", "the settings that the jobs read") {
        settings(prefs).mapValues { it.value.get() }
    },
    Command("settings", "set", "<name>=<value> …  sets one or more settings (settings show lists them)") { a ->
        val table = settings(prefs)
        // Every name is checked before any value is written, so one unknown name leaves all
        // preferences untouched.
        require(a.all.isNotEmpty()) { "nothing to set" }
        a.all.keys.forEach { require(it in table) { "unknown setting $it" } }
        // Snapshot of the current values, used only to roll back if a later write fails.
        val before = a.all.keys.associateWith { table.getValue(it).get() }
        try {
            a.all.forEach { (k, v) -> table.getValue(k).set(v) }
        } catch (e: Exception) {
            // Rollback: each named setting gets its earlier value back through its own setter, in
            // string form, with null written as "" (which optText turns back into null). Example:
            // `monitorEnabled=false monitorIntervalSec=abc` writes false, then the number parse
            // throws, and monitorEnabled is restored before the error reaches the shell.
            before.forEach { (k, v) -> table.getValue(k).set(v?.toString() ?: "") }
            throw e
        }
        // The values are read back after writing, so the output shows what was stored, such as
        // null for a blank optional value.
        a.all.keys.associateWith { table.getValue(it).get() }
    },
    Command("settings", "export", "file=<path> [router=<id>]  writes the global or the router's settings as JSON") { a ->
        val rid = a.opt("router")
        // Without router= the global settings are exported; with it, only that router's scoped
        // values, written as one flat JSON object.
        val values = if (rid == null) prefs.exportGlobalSettings() else prefs.exportScopedSettings(rid)
        File(a.req("file")).writeText(JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString())
        "${values.size} setting(s) written to ${a.req("file")}"
    },
    Command("settings", "import", "file=<path> [router=<id>]  reads settings written by settings export") { a ->
        val values = Json.parseToJsonElement(File(a.req("file")).readText()).jsonObject
            .mapValues { it.value.jsonPrimitive.content }
        // jsonPrimitive throws on a nested object or array, so such a file fails before any
        // import; content gives each value unquoted.
        val rid = a.opt("router")
        if (rid == null) prefs.importGlobalSettings(values) else prefs.importScopedSettings(rid, values)
        "${values.size} setting(s) read"
    },
    Command("pin", "set", "pin=<code>  protects the shell with a PIN") { a ->
        prefs.setPin(a.req("pin").also { require(it.isNotBlank()) { "empty PIN" } })
        "PIN set"
    },
    Command("pin", "clear", "removes the PIN") { prefs.setPin(null); "PIN cleared" },
    Command("portal", "presets", "lists the captive-portal themes") {
        PortalPresets.all.map { "${it.id}  ${it.name}  (${it.category})  ${it.primary}/${it.secondary}/${it.accent}" }
    },
    Command("portal", "preset", "id=<id>  one theme (the first when the id is unknown)") { a ->
        PortalPresets.byId(a.req("id"))
    },
)
