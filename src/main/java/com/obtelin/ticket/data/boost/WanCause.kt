/*
 * Maps each short cause code to a French label, the party likely at fault and advice text. The
 * function of turns a stored code back into an entry and falls back to UNKNOWN.
 */
package com.obtelin.ticket.data.boost

/**
 * The code field is the only one that of compares, so codes must stay unique, or the later
 * duplicate can never be found.
 */
enum class WanCause(val code: String, val label: String, val who: String, val advice: String) {
    LINK("lien", "Câble ou antenne/modem débranché ou éteint", "câble / alimentation",
        "Le port Internet du routeur a perdu le lien : alimentation ou injecteur PoE de l'antenne, câble abîmé, connecteur mal serti. Un onduleur évite les coupures de courant."),
    DHCP("dhcp", "L'antenne/modem ne donne plus d'adresse", "antenne / modem",
        "L'antenne ou le modem a redémarré ou a perdu son signal : vérifiez son alimentation et la qualité du signal sur son interface web."),
    PPPOE("pppoe", "Session PPPoE du fournisseur tombée", "fournisseur",
        "Le fournisseur a coupé la session (ligne, identifiants, maintenance). Le routeur se reconnecte seul."),
    GATEWAY("passerelle", "L'antenne/modem ne répond plus", "antenne / modem",
        "Liaison radio coupée ou instable (alignement, obstacle, interférences, pluie) ou modem figé. Contrôlez le signal (dBm) et l'alignement de l'antenne."),
    ISP("fai", "Internet ne passe plus chez le fournisseur", "fournisseur",
        "L'antenne/modem répond, mais rien ne sort vers Internet : panne ou saturation chez le fournisseur. Envoyez-lui le rapport (heures et durées)."),
    UNKNOWN("inconnu", "Coupure (cause non déterminée)", "indéterminé",
        "Coupure trop brève pour être analysée."),
    REBOOT("redemarrage", "Routeur redémarré", "courant / routeur",
        "Le routeur a redémarré : coupure de courant (onduleur conseillé), redémarrage manuel ou mise à jour."),
    /**
     * SWITCH and BACK mark failover moves rather than outages: one goes to the backup access and
     * the other returns to the primary.
     */
    SWITCH("bascule", "Bascule sur l'accès de secours", "accès principal",
        "L'accès principal ne transmettait plus Internet : le secours a pris le relais."),
    BACK("retour", "Retour sur l'accès principal", "—",
        "L'accès principal transmet à nouveau Internet.");

    companion object {
        /**
         * Only the input is trimmed before an exact comparison, so " fai " gives ISP, while "FAI"
         * or any unlisted code gives UNKNOWN.
         */
        fun of(code: String) = entries.firstOrNull { it.code == code.trim() } ?: UNKNOWN
    }
}
