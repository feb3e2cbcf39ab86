/*
 * Builds one-line RouterOS hotspot scripts by plain replacement of %NAME% tokens in string
 * templates, with ¤ turned into $ as the last step. onLogin writes an ISO expiry timestamp into a
 * user's comment on first login. It also emits a :put line whose ,ntf, or ,rem, field the guard
 * later finds in the profile's on-login text. guard expires users whose timestamp has passed,
 * prefixes their comment with EXPIRED_PREFIX and later deletes them, so both scripts depend on the
 * same comment format.
 */
package com.obtelin.ticket.data.routeros

/**
 * Fabrique des scripts RouterOS generes depuis les parametres choisis par
 * le revendeur.
 *
 * Tout tient sur une seule ligne.
 *
 * ¤ remplace $ dans les fragments de nom de variable ; reconverti en $ a la
 * sortie.
 */
object MikrotikScripts {

    /** Marqueur insere dans le script on-login. */
    const val ON_LOGIN_MARKER = "jpc-v5"

    /** Version des scripts, reprise dans le comment du garde-fou. */
    const val SCRIPT_VERSION = "#v5"

    /** Nom du scheduler garde-fou. */
    const val GUARD_NAME = "jpc-guard"

    /** Prefixe ajoute au comment des utilisateurs expires. */
    const val EXPIRED_PREFIX = "jpx "

    /** Annee minimale pour considerer l'horloge du routeur comme reglee. */
    const val MIN_VALID_YEAR = 2025

    /** Retention par defaut de la phase de nettoyage, en jours. */
    const val DEFAULT_RETENTION_DAYS = 7

    /**
     * RouterOS array literal shared by both scripts; the position of a three-letter month in it,
     * plus one, gives the month number, so "jan" maps to 1 and "dec" to 12.
     */
    private const val MONTHS = """("jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec")"""

    fun onLogin(
        validity: String,
        price: String,
        sellingPrice: String = "0",
        lockUser: Boolean = false,
        notice: Boolean = false,
        maxDevices: Int = 1
    ): String {
        // An unreadable validity yields 0 seconds and is rejected here, since the script only adds
        // this fixed count to the login time.
        val seconds = validitySeconds(validity)
        require(seconds > 0) {
            "Validité « $validity » illisible : indiquez par exemple 1h, 6h, 1d ou 30d."
        }
        // With maxDevices at or below 1 the single-MAC snippet goes inside the first-login block;
        // with more, the list snippet is used and the cap is clamped to 2..20, so 50 becomes 20.
        val lockAction = if (lockUser && maxDevices <= 1) LOCK_SNIPPET else ""
        val multiLockAction = if (lockUser && maxDevices > 1) {
            MULTI_LOCK_SNIPPET.replace("%MAXDEV%", maxDevices.coerceIn(2, 20).toString())
        } else {
            ""
        }
        // The multi-device snippet is appended after the template's closing braces, so it runs on
        // every login, not only the first; the ¤ to $ pass follows the append so its variables are
        // converted too. ¤ stands in because $name inside a Kotlin raw string would be a string
        // template.
        return ON_LOGIN_TEMPLATE
            .replace("%LOCK%", lockAction)
            .replace("%EXPMODE%", if (notice) "ntf" else "rem")
            .replace("%LOCKFLAG%", if (lockUser) "Enable" else "Disable")
            .replace("%SPRICE%", sanitizeMarker(sellingPrice))
            .replace("%VALIDITY%", sanitizeMarker(validity))
            .replace("%PRICE%", sanitizeMarker(price))
            .replace("%SECS%", seconds.toString())
            .replace("%MONTHS%", MONTHS)
            .replace("%MINYEAR%", MIN_VALID_YEAR.toString())
            .plus(multiLockAction)
            .replace("¤", "$")
    }

    /**
     * Script garde-fou : normalise les dates de comment en ISO, expire les
     * utilisateurs echus selon le mode ntf/rem de leur profil, puis supprime
     * les utilisateurs expires depuis au moins [retentionDays] jours
     * (aucune suppression si negatif).
     */
    fun guard(retentionDays: Int = DEFAULT_RETENTION_DAYS): String = GUARD_TEMPLATE
        .replace("%RET%", retentionDays.coerceIn(-1, 365).toString())
        .replace("%MONTHS%", MONTHS)
        .replace("%MINYEAR%", MIN_VALID_YEAR.toString())
        .replace("%EXPLEN%", EXPIRED_PREFIX.length.toString())
        .replace("%EXP%", EXPIRED_PREFIX)
        .replace("¤", "$")

    /** Comment du scheduler garde-fou, parsable pour le controle de version. */
    fun guardComment(retentionDays: Int): String =
        "ObteLin guard $SCRIPT_VERSION g2 r$retentionDays"

    /**
     * Values land in the comma-separated, double-quoted :put line, so a comma would shift the
     * fields the guard searches for and a quote would end the string; "1,5" becomes "1.5". $ is
     * dropped because RouterOS reads it as a variable reference inside strings.
     */
    private fun sanitizeMarker(value: String): String =
        value.replace(",", ".").replace("\"", "").replace("$", "").trim()

    /** Convertit "2d", "12h", "1h30m" ou "01:30:00" en secondes. */
    fun validitySeconds(validity: String): Long {
        val v = validity.trim().lowercase()
        if (v.isBlank()) return 0
        var total = 0L
        var rest = v
        // Only the first h:mm:ss group counts, and it is then cut out so the unit pattern does not
        // reread its digits: "01:30:00" gives 3600 + 1800 = 5400.
        Regex("""(\d{1,3}):(\d{2}):(\d{2})""").find(rest)?.let { m ->
            total += m.groupValues[1].toLong() * 3600 +
                m.groupValues[2].toLong() * 60 + m.groupValues[3].toLong()
            rest = rest.removeRange(m.range)
        }
        // Number-unit pairs add up, so "1h30m" also gives 5400 and "1w" gives 604800; m is
        // minutes, and input with neither form returns 0.
        Regex("""(\d+)\s*([wdhms])""").findAll(rest).forEach { m ->
            val n = m.groupValues[1].toLong()
            total += when (m.groupValues[2]) {
                "w" -> n * 7 * 86_400
                "d" -> n * 86_400
                "h" -> n * 3_600
                "m" -> n * 60
                else -> n
            }
        }
        return total
    }

    /**
     * Acts only when the user's comment is empty or starts with vc or up. An mmm/dd/yyyy date is
     * converted to ISO first; below MIN_VALID_YEAR a warning is logged and the comment is kept, so
     * the next login retries. Otherwise seconds of day plus %SECS% carry into days, and whole
     * months are subtracted with leap-year February: 2025-01-31 23:00:00 plus 7200 gives s 90000,
     * day 32, then 2025-02-01 01:00:00, written back as the comment.
     */
    private const val ON_LOGIN_TEMPLATE =
        """:put (",%EXPMODE%,%PRICE%,%VALIDITY%,%SPRICE%,,%LOCKFLAG%,"); """ +
        """:local jpc "jpc-v5"; """ +
        """{""" +
        """:local c [/ip hotspot user get [find where name="¤user"] comment]; """ +
        """:local u [:pick ¤c 0 2]; """ +
        """:if (¤u = "vc" or ¤u = "up" or ¤c = "") do={""" +
        """:local d [/system clock get date]; """ +
        """:local t [/system clock get time]; """ +
        """:if ([:pick ¤d 4] != "-") do={""" +
        """:local mo %MONTHS%; """ +
        """:local m ([:find ¤mo [:pick ¤d 0 3]] + 1); """ +
        """:local ms [:tostr ¤m]; """ +
        """:if (¤m < 10) do={:set ms ("0" . ¤m)}; """ +
        """:set d ([:pick ¤d 7 11] . "-" . ¤ms . "-" . [:pick ¤d 4 6])}; """ +
        """:local y [:tonum [:pick ¤d 0 4]]; """ +
        """:if (¤y >= %MINYEAR%) do={""" +
        """:local m [:tonum [:pick ¤d 5 7]]; """ +
        """:local dd [:tonum [:pick ¤d 8 10]]; """ +
        """:local s ([:tonum [:pick ¤t 0 2]] * 3600 + [:tonum [:pick ¤t 3 5]] * 60 """ +
        """+ [:tonum [:pick ¤t 6 8]] + %SECS%); """ +
        """:set dd (¤dd + ¤s / 86400); """ +
        """:set s (¤s % 86400); """ +
        """:local dim ("31","28","31","30","31","30","31","31","30","31","30","31"); """ +
        """:local go true; """ +
        """:while (¤go) do={""" +
        """:local L [:tonum [:pick ¤dim (¤m - 1)]]; """ +
        """:if (¤m = 2 and (((¤y % 4) = 0 and (¤y % 100) != 0) or (¤y % 400) = 0)) do={:set L 29}; """ +
        """:if (¤dd > ¤L) do={:set dd (¤dd - ¤L); :set m (¤m + 1); """ +
        """:if (¤m > 12) do={:set m 1; :set y (¤y + 1)}} else={:set go false}}; """ +
        """:local hh (¤s / 3600); """ +
        """:local mi ((¤s % 3600) / 60); """ +
        """:local se (¤s % 60); """ +
        """:local o ""; """ +
        """:foreach v in=(¤m, ¤dd) do={:if (¤v < 10) do={:set o (¤o . "-0" . ¤v)} else={:set o (¤o . "-" . ¤v)}}; """ +
        """:set o ([:tostr ¤y] . ¤o . " "); """ +
        """:local k 0; """ +
        """:foreach v in=(¤hh, ¤mi, ¤se) do={""" +
        """:if (¤k > 0) do={:set o (¤o . ":")}; """ +
        """:if (¤v < 10) do={:set o (¤o . "0" . ¤v)} else={:set o (¤o . ¤v)}; """ +
        """:set k (¤k + 1)}; """ +
        """/ip hotspot user set [find where name="¤user"] comment=¤o""" +
        """} else={""" +
        """:log warning "jpc: horloge non reglee, expiration non datee pour ¤user""" +
        """"}%LOCK%}}"""

    /**
     * Binds mac-address to the MAC of the current login; because it sits inside the first-login
     * block, later logins do not rebind it.
     */
    private const val LOCK_SNIPPET =
        """; [:local mac ¤"mac-address"; """ +
        """/ip hotspot user set mac-address=¤mac [find where name=¤user]]"""

    /**
     * Keeps allowed MACs in the comment after " m:", separated by commas. A MAC found anywhere in
     * the comment passes; otherwise it is appended while the count is below %MAXDEV%, else the
     * session is removed and logged. With a cap of 3, "... m:AA,BB" counts 2 and gains ",CC", then
     * a fourth MAC is refused.
     */
    private const val MULTI_LOCK_SNIPPET =
        """; {:local mac ¤"mac-address"; """ +
        """:local id [/ip hotspot user find where name="¤user"]; """ +
        """:local c [/ip hotspot user get ¤id comment]; """ +
        """:if ([:typeof [:find ¤c ¤mac]] != "num") do={""" +
        """:local p [:find ¤c " m:"]; """ +
        """:local n 0; """ +
        """:if ([:typeof ¤p] = "num") do={""" +
        """:set n [:len [:toarray [:pick ¤c (¤p + 3) [:len ¤c]]]]}; """ +
        """:if (¤n < %MAXDEV%) do={""" +
        """:if (¤n = 0) do={/ip hotspot user set ¤id comment=(¤c . " m:" . ¤mac)} """ +
        """else={/ip hotspot user set ¤id comment=(¤c . "," . ¤mac)}""" +
        """} else={""" +
        """:do {/ip hotspot active remove """ +
        """[find where user="¤user" and mac-address=¤mac]} on-error={}; """ +
        """:log info ("jpc-lock: appareil refuse " . ¤mac . " pour ¤user")""" +
        """}}}"""

    /**
     * Runs three passes once the clock year reaches MIN_VALID_YEAR. First, mmm/dd/ comments become
     * ISO, keeping the text from the first space and using the current year when none is readable.
     * Second, enabled users whose timestamp is at or before now, compared by day number dn then
     * seconds ts, expire per their profile's ntf (limit-uptime 1s) or rem (disabled) marker,
     * gaining the prefix and losing sessions and cookies. Third, when R is not negative, prefixed
     * users that are disabled or held at limit-uptime 1s, at least R days past expiry, are removed.
     */
    private const val GUARD_TEMPLATE =
        """:local R %RET%; """ +
        """:local iso do={""" +
        """:if ([:pick ¤d 4] = "-") do={:return [:pick ¤d 0 10]}; """ +
        """:local mo %MONTHS%; """ +
        """:local m ([:find ¤mo [:pick ¤d 0 3]] + 1); """ +
        """:local ms [:tostr ¤m]; """ +
        """:if (¤m < 10) do={:set ms ("0" . ¤m)}; """ +
        """:return ([:pick ¤d 7 11] . "-" . ¤ms . "-" . [:pick ¤d 4 6])}; """ +
        """:local dn do={:local y [:tonum [:pick ¤d 0 4]]; """ +
        """:local m [:tonum [:pick ¤d 5 7]]; """ +
        """:local c ("0","31","59","90","120","151","181","212","243","273","304","334"); """ +
        """:local n (¤y * 365 + (¤y - 1) / 4 - (¤y - 1) / 100 + (¤y - 1) / 400 """ +
        """+ [:tonum [:pick ¤c (¤m - 1)]] + [:tonum [:pick ¤d 8 10]]); """ +
        """:if (¤m > 2 and (((¤y % 4) = 0 and (¤y % 100) != 0) or (¤y % 400) = 0)) do={:set n (¤n + 1)}; """ +
        """:return ¤n}; """ +
        """:local ts do={:return ([:tonum [:pick ¤t 0 2]] * 3600 + """ +
        """[:tonum [:pick ¤t 3 5]] * 60 + [:tonum [:pick ¤t 6 8]])}; """ +
        """:local nd [¤iso d=[/system clock get date]]; """ +
        """:if ([:tonum [:pick ¤nd 0 4]] < %MINYEAR%) do={""" +
        """:log warning "jpc-guard: horloge non reglee, expiration suspendue"} else={""" +
        """:local N [¤dn d=¤nd]; :local T [¤ts t=[/system clock get time]]; """ +
        """:foreach i in=[/ip hotspot user find where comment~"^[a-z][a-z][a-z]/[0-9][0-9]/"] do={""" +
        """:local c [/ip hotspot user get ¤i comment]; """ +
        """:local y [:pick ¤c 7 11]; """ +
        """:if ([:typeof [:tonum ¤y]] != "num") do={:set y [:pick ¤nd 0 4]}; """ +
        """:local sp [:find ¤c " "]; """ +
        """:local tail ""; """ +
        """:if ([:typeof ¤sp] = "num") do={:set tail [:pick ¤c ¤sp [:len ¤c]]}; """ +
        """/ip hotspot user set ¤i comment=([¤iso d=([:pick ¤c 0 7] . ¤y)] . ¤tail)}; """ +
        """:foreach i in=[/ip hotspot user find where disabled=no """ +
        """comment~"^[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9] [0-9][0-9]:[0-9][0-9]"] do={""" +
        """:local c [/ip hotspot user get ¤i comment]; """ +
        """:local E [¤dn d=¤c]; """ +
        """:local S [¤ts t=[:pick ¤c 11 19]]; """ +
        """:if (¤E < ¤N or (¤E = ¤N and ¤S <= ¤T)) do={""" +
        """:local ol ""; """ +
        """:do {:set ol [/ip hotspot user profile get """ +
        """[find where name=[/ip hotspot user get ¤i profile]] on-login]} on-error={}; """ +
        """:local ntf [:typeof [:find ¤ol ",ntf,"]]; """ +
        """:if (¤ntf = "num" or [:typeof [:find ¤ol ",rem,"]] = "num") do={""" +
        """:local n [/ip hotspot user get ¤i name]; """ +
        """:if (¤ntf = "num") do={""" +
        """/ip hotspot user set ¤i limit-uptime=1s comment=("%EXP%" . ¤c)""" +
        """} else={""" +
        """/ip hotspot user set ¤i disabled=yes comment=("%EXP%" . ¤c)}; """ +
        """:do {/ip hotspot active remove [find where user=¤n]} on-error={}; """ +
        """:do {/ip hotspot cookie remove [find where user=¤n]} on-error={}; """ +
        """:log info ("jpc-guard: expire " . ¤n)}}}; """ +
        """:if (¤R >= 0) do={:foreach i in=[/ip hotspot user find where """ +
        """(disabled=yes or limit-uptime=1s) and comment~"^%EXP%[0-9][0-9][0-9][0-9]-"] do={""" +
        """:local c [:pick [/ip hotspot user get ¤i comment] %EXPLEN% 40]; """ +
        """:if ((¤N - [¤dn d=¤c]) >= ¤R) do={:local n [/ip hotspot user get ¤i name]; """ +
        """/ip hotspot user remove ¤i; :log info ("jpc-guard: supprime " . ¤n)}}}}"""
}
