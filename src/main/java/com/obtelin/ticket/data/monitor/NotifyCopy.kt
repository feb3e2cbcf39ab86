/*
 * Holds one language's notification wording and turns an alert kind plus a router name into the
 * title, body and flag for that alert. The companion object picks one of three fixed instances
 * from a language code, and forKind is then called on that instance. forKind never reads the test
 * strings.
 */
package com.obtelin.ticket.data.monitor

/**
 * Libellés FR/EN/SW de chaque déclencheur.
 * Ajouter une clé de [AlertKind] = une branche ici (compilateur-vérifié via `when` exhaustif).
 */
internal data class NotifyCopy(
    val offlineTitle: String, val offlineBody: String,
    val onlineTitle: String, val onlineBody: String,
    val lanTitle: String, val lanBody: String,
    val wanTitle: String, val wanBody: String,
    val inetDownTitle: String, val inetDownBody: String,
    val inetUpTitle: String, val inetUpBody: String,
    val testTitle: String, val testBody: String,
) {
    /** Libellé d'une alerte : titre, corps (préfixé du nom du routeur) et un indicateur booléen. */
    fun forKind(kind: AlertKind, name: String): Triple<String, String, Boolean> = when (kind) {
        // The flag is true only for OFFLINE, ONLINE and INTERNET_DOWN. Every body starts with the
        // router name and an em dash. For example, name "R1" with the French copy gives "R1 —
        // injoignable en local et a distance".
        AlertKind.OFFLINE -> Triple(offlineTitle, "$name — $offlineBody", true)
        AlertKind.ONLINE -> Triple(onlineTitle, "$name — $onlineBody", true)
        AlertKind.PATH_LAN -> Triple(lanTitle, "$name — $lanBody", false)
        AlertKind.PATH_WAN -> Triple(wanTitle, "$name — $wanBody", false)
        AlertKind.INTERNET_DOWN -> Triple(inetDownTitle, "$name — $inetDownBody", true)
        AlertKind.INTERNET_UP -> Triple(inetUpTitle, "$name — $inetUpBody", false)
    }

    companion object {
        /**
         * Matching is case-insensitive because of uppercase(), so "en", "En" and "EN" all give EN.
         * Any code that is not EN or SW, such as "de", falls back to French.
         */
        fun from(lang: String): NotifyCopy = when (lang.uppercase()) {
            "EN" -> EN
            "SW" -> SW
            else -> FR
        }

        /**
         * French is the copy returned for every unrecognised code. The three instances are built
         * once with the companion object and shared by all callers.
         */
        private val FR = NotifyCopy(
            offlineTitle = "Routeur hors-ligne", offlineBody = "injoignable en local et a distance",
            onlineTitle = "Routeur reconnecte", onlineBody = "de nouveau joignable",
            lanTitle = "Mode local", lanBody = "detecte a proximite — connexion LAN",
            wanTitle = "Mode distant", wanBody = "hors du LAN — connexion Internet",
            inetDownTitle = "Internet coupe", inetDownBody = "le routeur n'a plus acces a Internet",
            inetUpTitle = "Internet retabli", inetUpBody = "acces Internet de nouveau OK",
            testTitle = "Relay Pass", testBody = "Les alertes fonctionnent. Vous serez prevenu si un routeur passe hors-ligne.",
        )

        private val EN = NotifyCopy(
            offlineTitle = "Router offline", offlineBody = "unreachable locally and remotely",
            onlineTitle = "Router back online", onlineBody = "reachable again",
            lanTitle = "Local mode", lanBody = "detected nearby — LAN connection",
            wanTitle = "Remote mode", wanBody = "off LAN — Internet connection",
            inetDownTitle = "Internet down", inetDownBody = "the router has no Internet access",
            inetUpTitle = "Internet restored", inetUpBody = "Internet access is OK again",
            testTitle = "Relay Pass", testBody = "Alerts work. You will be notified if a router goes offline.",
        )

        /**
         * The test title is the same in all three languages, and only the test body is translated.
         */
        private val SW = NotifyCopy(
            offlineTitle = "Rauta nje ya mtandao", offlineBody = "haifikiki ndani wala mbali",
            onlineTitle = "Rauta imerudi", onlineBody = "inapatikana tena",
            lanTitle = "Hali ya ndani", lanBody = "imeonekana karibu — muunganisho wa LAN",
            wanTitle = "Hali ya mbali", wanBody = "nje ya LAN — Intaneti",
            inetDownTitle = "Intaneti imekatika", inetDownBody = "rauta haina Intaneti",
            inetUpTitle = "Intaneti imerudi", inetUpBody = "Intaneti inafanya kazi tena",
            testTitle = "Relay Pass", testBody = "Arifa zinafanya kazi. Utaarifiwa rauta ikikatika.",
        )
    }
}
