/*
 * Installs, reports and removes Telegram alerts that run on the router itself, by writing RouterOS
 * scripts, scheduler entries and a netwatch entry through RouterOps. install validates the token
 * and chat id and calls remove so each run starts clean. It then creates the shared sender script
 * before the event scripts, which all end with "/system script run jpc-telegram". Scripts pass
 * text to the sender through the global jpcTgMsg, and the sender moves it into the global
 * jpcTgQueue. status reads these rows back by name and comment, and remove deletes anything
 * carrying those names or the jpc-telegram comment.
 */
package com.obtelin.ticket.data.control

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rosVersion
import com.obtelin.ticket.data.security.rows

/**
 * Alertes Telegram envoyées directement par le routeur
 * (bilan quotidien, partage de connexion, redémarrage, coupure/retour Internet),
 * via `fetch api.telegram.org` embarqué dans des scripts ObteLin.
 *
 * Jeton et identifiant sont validés par regex stricte avant l'installation.
 * Tout porte le préfixe jpc- : réinstaller remplace, retirer nettoie.
 */
class TelegramAlerts(private val ops: RouterOps) {

    /**
     * Rebuilt on each access; remove combines it with TAG to find scheduler and script rows by
     * name.
     */
    private val schedulers get() = setOf(DAILY, SHARE, BOOT, RETRY)

    suspend fun status(): TelegramStatus {
        // The sender script is found by name; its presence alone makes the first TelegramStatus
        // field true.
        val script = ops.rows("/system/script").firstOrNull { it["name"] == TAG }
        val scheds = ops.rows("/system/scheduler")
        // Event labels come from which scheduler names exist; the netwatch entry counts only by
        // its comment.
        val events = buildSet {
            if (scheds.any { it["name"] == DAILY }) add("bilan")
            if (scheds.any { it["name"] == SHARE }) add("partage")
            if (scheds.any { it["name"] == BOOT }) add("redemarrage")
            if (ops.rows("/tool/netwatch").any { it["comment"] == "jpc-telegram" }) add("internet")
        }
        // install writes the comment as "jpc-telegram chat:<id>", so "jpc-telegram chat:-1001234"
        // gives "-1001234". A comment without "chat:" gives "" and so null.
        val chatId = script?.get("comment")?.substringAfter("chat:", "")?.takeIf { it.isNotBlank() }
        val daily = scheds.firstOrNull { it["name"] == DAILY }
        return TelegramStatus(script != null, chatId, daily?.get("start-time"), events)
    }

    suspend fun install(c: TelegramConfig): String {
        // TOKEN needs 5 to 12 digits, a colon, then 30 to 50 letters, digits, "_" or "-". Values
        // are trimmed before matching, so surrounding spaces are accepted. Both patterns also keep
        // quotes and "$" out of the values later pasted into the sender script.
        require(TOKEN.matches(c.token.trim())) { "jeton du bot invalide (format 123456789:ABC…, donné par @BotFather)" }
        // "-1001234567" and "@mon_canal" match; "123" (too few digits) and "@abc" (too short) are
        // rejected.
        require(CHAT.matches(c.chatId.trim())) { "identifiant de discussion invalide" }
        // Runs before anything is added, so a second install replaces the earlier rows instead of
        // duplicating them. A throw partway through leaves a partial set that the next install or
        // remove clears.
        remove()

        // Only the major version matters: it picks the fetch output option and whether netwatch
        // gets type=simple.
        val v7 = rosVersion(ops.rows("/system/resource").firstOrNull()?.get("version")).first >= 7
        val policy = "read,write,policy,test"
        val token = c.token.trim()
        val chat = c.chatId.trim()

        // Each add throws on failure through getOrThrow, which aborts the rest of install.
        suspend fun script(name: String, source: String, comment: String = TAG) {
            ops.add("/system/script", mapOf("name" to name, "source" to source, "policy" to policy, "comment" to comment)).getOrThrow()
        }
        // By default the entry starts at startup and runs the script of the same name; the retry
        // entry overrides the event to run the sender.
        suspend fun every(name: String, interval: String, start: String = "startup", event: String = "/system script run $name") {
            ops.add("/system/scheduler", mapOf(
                "name" to name, "interval" to interval,
                "start-time" to start, "on-event" to event,
                "policy" to policy, "comment" to TAG,
            )).getOrThrow()
        }

        // The sender is created first because every other script calls it by name; its comment
        // carries the chat id that status parses.
        script(TAG, sendScript(token, chat, v7), "$TAG chat:$chat")
        // Relance toutes les 5 min : vide la file si un envoi a échoué.
        every(RETRY, "5m", event = "/system script run $TAG")

        val notes = mutableListOf("expéditeur avec file d'attente")

        // Bilan quotidien (alerte si stock de tickets neufs sous le seuil — 0 = pas d'alerte stock)
        script(DAILY, dailyScript(c.lowStock))
        every(DAILY, "1d", start = c.dailyAt)
        // Only the first five characters are shown, e.g. "08:00:00" becomes "08:00".
        notes.add("bilan chaque jour à ${c.dailyAt.take(5)}")

        if (c.reboot) {
            script(BOOT, BOOT_SCRIPT)
            // Added without every because this entry has no interval, so it fires once per
            // startup.
            ops.add("/system/scheduler", mapOf(
                "name" to BOOT, "start-time" to "startup",
                "on-event" to "/system script run $BOOT",
                "policy" to policy, "comment" to TAG,
            )).getOrThrow()
            notes.add("redémarrage")
        }
        if (c.sharing) {
            script(SHARE, SHARE_SCRIPT)
            every(SHARE, "1h")
            notes.add("partage détecté")
        }
        if (c.internet) {
            val row = mutableMapOf(
                "host" to "1.1.1.1", "interval" to "30s",
                "down-script" to NET_DOWN, "up-script" to NET_UP,
                "comment" to TAG,
            )
            // type=simple on RouterOS 7; retried without it if rejected.
            if (v7) row["type"] = "simple"
            // On failure the row is retried without the type key. On version 6 it never had one,
            // so the same row is sent again; a second failure throws.
            if (ops.add("/tool/netwatch", row).isFailure) ops.add("/tool/netwatch", row - "type").getOrThrow()
            notes.add("coupure / retour d'Internet")
        }
        return "alertes Telegram installées : " + notes.joinToString(" · ")
    }

    /**
     * Envoi d'un test DEPUIS le routeur : si ce message arrive sur Telegram,
     * toute la chaîne fonctionne.
     */
    suspend fun testFromRouter(): String {
        val name = "jpc-tg-test"
        // Clears any test script left by an earlier call that failed before its own removal.
        ops.rows("/system/script").filter { it["name"] == name }
            .forEach { r -> r[".id"]?.let { ops.remove("/system/script", it) } }
        // Passe par l'expéditeur jpc-telegram.
        val cmd = ":global jpcTgMsg; :set jpcTgMsg \"Test ObteLin: le routeur envoie bien les alertes\"; /system script run $TAG"
        // The script only sets jpcTgMsg and runs the sender, so the test follows the same queue
        // and fetch path as real alerts.
        ops.add("/system/script", mapOf("name" to name, "source" to cmd, "policy" to "read,write,policy,test", "comment" to TAG)).getOrThrow()
        // The id is read back by name; first and getValue throw if the row or its ".id" is
        // missing.
        val id = ops.rows("/system/script").first { it["name"] == name }.getValue(".id")
        // If the run fails, the exception skips the removal below, and the next call's cleanup
        // deletes the leftover.
        ops.run("/system/script/run", mapOf(".id" to id)).getOrThrow()
        ops.remove("/system/script", id)
        return "message de test confié au routeur (s'il n'arrive pas : DNS ou Telegram bloqué sur cette connexion → tunnel « Telegram »)"
    }

    suspend fun remove(): String {
        // A row matches by name or by comment. Rows without ".id" are skipped.
        ops.rows("/system/scheduler").filter { it["name"] in schedulers || it["comment"] == TAG }
            .forEach { r -> r[".id"]?.let { ops.remove("/system/scheduler", it).getOrThrow() } }
        // The comment prefix test also catches the sender, whose comment has the chat suffix.
        ops.rows("/system/script").filter { it["name"] in schedulers + TAG || (it["comment"] ?: "").startsWith(TAG) }
            .forEach { r -> r[".id"]?.let { ops.remove("/system/script", it) } }
        ops.rows("/tool/netwatch").filter { it["comment"] == TAG }
            .forEach { r -> r[".id"]?.let { ops.remove("/tool/netwatch", it) } }
        return "alertes Telegram retirées"
    }

    companion object {
        /**
         * Used both as the sender script's name and as the marker comment on every row this class
         * creates.
         */
        const val TAG = "jpc-telegram"
        const val SEND = "jpc-telegram"
        const val DAILY = "jpc-tg-bilan"
        const val SHARE = "jpc-tg-partage"
        const val BOOT = "jpc-tg-demarrage"
        const val RETRY = "jpc-tg-relance"
        val TOKEN = Regex("^\\d{5,12}:[A-Za-z0-9_-]{30,50}$")
        /**
         * Accepts either an optionally negative number of 4 to 16 digits, or "@" followed by 5 to
         * 32 letters, digits or "_".
         */
        val CHAT = Regex("^-?\\d{4,16}$|^@[A-Za-z0-9_]{5,32}$")

        /** Texte sûr à insérer dans un message sans casser le script : sans accents, sans guillemets/$/antislash. */
        fun ascii(s: String): String {
            // Only these letters are mapped; the filter below drops any other non-ASCII character.
            val accents = mapOf(
                'é' to 'e', 'è' to 'e', 'ê' to 'e', 'ë' to 'e', 'à' to 'a', 'â' to 'a',
                'ä' to 'a', 'î' to 'i', 'ï' to 'i', 'ô' to 'o', 'ö' to 'o', 'ù' to 'u',
                'û' to 'u', 'ü' to 'u', 'ç' to 'c', 'É' to 'E', 'È' to 'E', 'À' to 'A', 'Ç' to 'C',
            )
            // Keeps printable ASCII 32 to 126 minus the quote, "$" and backslash, so "Été à 5$"
            // becomes "Ete a 5".
            return s.map { accents[it] ?: it }
                .filter { it.code in 32..126 && it != '"' && it != '$' && it != '\\' }
                .joinToString("")
        }

        // Expéditeur commun avec file d'attente : si l'envoi échoue, le message
        // part au prochain essai — la relance toutes les 5 min vide la file.
        // Format de sortie : keep-result=no en 6.x, output=none en 7.x.
        // ¤ tient lieu du $ de RouterOS et est remplacé sur tout le script.
        fun sendScript(token: String, chat: String, v7: Boolean): String {
            val outcome = if (v7) "output=none" else "keep-result=no"
            // Each run first appends any pending jpcTgMsg as "[identity] message" plus a blank
            // line, then clears jpcTgMsg. The queue is cut to its last 3500 characters, so the
            // oldest text is dropped first. Encoding works one character at a time, so "%" becomes
            // "%25" without touching the codes written for other characters: "a b&c" becomes
            // "a%20b%26c". The queue is emptied only after fetch succeeds; on error it stays for
            // the next run.
            return (":global jpcTgMsg; :global jpcTgQueue; " +
                ":if ([:typeof ¤jpcTgQueue] != \"str\") do={:set jpcTgQueue \"\"}; " +
                ":if ([:len ¤jpcTgMsg] > 0) do={:local id [/system identity get name]; " +
                ":set jpcTgQueue (¤jpcTgQueue . \"[\" . ¤id . \"] \" . ¤jpcTgMsg . \"\\n\\n\"); :set jpcTgMsg \"\"}; " +
                ":if ([:len ¤jpcTgQueue] > 3500) do={:set jpcTgQueue [:pick ¤jpcTgQueue ([:len ¤jpcTgQueue] - 3500) [:len ¤jpcTgQueue]]}; " +
                ":if ([:len ¤jpcTgQueue] > 0) do={" +
                    ":local enc \"\"; " +
                    ":for i from=0 to=([:len ¤jpcTgQueue] - 1) do={:local c [:pick ¤jpcTgQueue ¤i]; " +
                    ":if (¤c = \" \") do={:set c \"%20\"}; :if (¤c = \"\\n\") do={:set c \"%0A\"}; " +
                    ":if (¤c = \"&\") do={:set c \"%26\"}; :if (¤c = \"#\") do={:set c \"%23\"}; " +
                    ":if (¤c = \"+\") do={:set c \"%2B\"}; :if (¤c = \"%\") do={:set c \"%25\"}; " +
                    ":if (¤c = \"?\") do={:set c \"%3F\"}; :set enc (¤enc . ¤c)}; " +
                    ":do {/tool fetch url=(\"https://api.telegram.org/bot" + token + "/sendMessage?chat_id=" + chat + "&text=\" . ¤enc) " + outcome + "; :set jpcTgQueue \"\"} " +
                    "on-error={:log warning \"jpc-telegram: envoi impossible, nouvel essai dans 5 min\"}}")
                .replace("¤", "\$")
        }

        /**
         * A user whose comment starts with "vc" or "up", or is empty, counts as new when its
         * uptime is 0s. Any other enabled user whose comment has "-" at index 4 counts as in
         * service. With lowStock 20 and 12 new tickets the warning line is added; lowStock 0 omits
         * the check.
         */
        fun dailyScript(lowStock: Int): String =
            ":global jpcTgMsg; :local act [:len [/ip hotspot active find]]; " +
            ":local run 0; :local neuf 0; " +
            ":foreach u in=[/ip hotspot user find] do={:local c [/ip hotspot user get \$u comment]; " +
            ":local p [:pick \$c 0 2]; :if (\$p = \"vc\" or \$p = \"up\" or \$c = \"\") do={:if ([/ip hotspot user get \$u uptime] = 0s) do={:set neuf (\$neuf + 1)}} " +
            "else={:if ([:pick \$c 4] = \"-\" and [/ip hotspot user get \$u disabled] = false) do={:set run (\$run + 1)}}}; " +
            ":local cpu [/system resource get cpu-load]; :local up [/system resource get uptime]; " +
            ":set jpcTgMsg (\"Bilan du jour\\nClients connectes: \" . \$act . \"\\nTickets en service: \" . \$run . " +
            "\"\\nTickets neufs en stock: \" . \$neuf . \"\\nProcesseur: \" . \$cpu . \" %\\nAllume depuis: \" . \$up); " +
            (if (lowStock > 0) ":if (\$neuf < $lowStock) do={:set jpcTgMsg (\$jpcTgMsg . \"\\nATTENTION: stock de tickets bas, pensez a en generer\")}; " else "") +
            "/system script run $TAG"

        // Anti-partage : alerte quand la liste jpc-partage n'est pas vide et que
        // son nombre d'entrées a changé depuis le dernier passage.
        val SHARE_SCRIPT = (
            ":global jpcTgMsg; :global jpcTgShared; " +
            ":local n [:len [/ip firewall address-list find where list=\"jpc-partage\"]]; " +
            ":if ([:typeof \$jpcTgShared] != \"num\") do={:set jpcTgShared 0}; " +
            ":if (\$n > 0 and \$n != \$jpcTgShared) do={:set jpcTgMsg (\"Partage de connexion detecte: \" . \$n . \" appareil(s) relaient d'autres appareils (voir Anti-partage)\"); /system script run $TAG}; " +
            ":set jpcTgShared \$n"
        )

        /**
         * Waits 60 s after startup before handing the message to the sender.
         */
        val BOOT_SCRIPT =
            ":delay 60s; :global jpcTgMsg; :set jpcTgMsg \"Routeur redemarre\"; /system script run $TAG"

        // Coupure : note l'heure ; retour : message avec l'heure de la coupure.
        val NET_DOWN =
            ":global jpcTgDown; :set jpcTgDown ([/system clock get date] . \" \" . [/system clock get time])"
        /**
         * Sends only if a down time was recorded, then clears it so a repeated up event does not
         * send again.
         */
        val NET_UP =
            ":global jpcTgDown; :global jpcTgMsg; :if ([:len \$jpcTgDown] > 0) do={:set jpcTgMsg (\"Internet revenu (coupe depuis \" . \$jpcTgDown . \")\"); :set jpcTgDown \"\"; :delay 5s; /system script run $TAG}"
    }
}
