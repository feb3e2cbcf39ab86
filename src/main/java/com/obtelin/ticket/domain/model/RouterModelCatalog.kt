/*
 * Maps a raw board-name to a RouterModelInfo by normalizing it and scanning a fixed, ordered list
 * of fragment entries. describe is the only entry point, and a name that matches nothing comes
 * back unchanged under UNKNOWN. The catalog holds no mutable state, so calls can happen in any
 * order.
 */
package com.obtelin.ticket.domain.model

/**
 * Décode un board-name brut (ex. "RB941-2nD-TC", "RBD52G-5HacD2nD")
 * vers un nom commercial compréhensible + une famille.
 *
 * La liste n'est pas exhaustive : si un board n'est pas reconnu,
 * on retourne le board-name brut sous [RouterFamily.UNKNOWN]
 * plutôt qu'un nom inventé.
 */
object RouterModelCatalog {

    /**
     * Déclaration d'une entrée : fragments du board-name recherchés et
     * fiche du modèle. Les entrées sont testées dans l'ordre de la liste
     * [entries]. Privée au fichier — l'API publique passe par [describe].
     */
    private data class Entry(
        val keys: List<String>,        // fragments du board-name (minuscules, lettres et chiffres seulement)
        val info: RouterModelInfo,
    )

    /**
     * Order matters because describe takes the first entry with any matching fragment. For
     * example, "RB750Gr3" normalizes to "rb750gr3" and stops at hEX before reaching the shorter
     * "rb750" entry. Short fragments such as "cap", "disc" or "ccr" match anywhere inside the
     * name, so they win only when no earlier entry matched. Keys must already be lowercase letters
     * and digits, since they are compared against the normalized name; a key containing a dash
     * could never match.
     */
    private val entries: List<Entry> = listOf(
        // ───────────────────── Wi-Fi résidentiel ─────────────────────
        Entry(listOf("rb941"), RouterModelInfo("hAP lite", RouterFamily.HOME_WIFI, "Petit routeur Wi-Fi 2,4 GHz, idéal pour un petit hotspot.")),
        Entry(listOf("rb951ui2hnd", "rb9512hnd"), RouterModelInfo("RB951Ui-2HnD",  RouterFamily.HOME_WIFI, "Routeur Wi-Fi 2,4 GHz, 5 ports.")),
        Entry(listOf("rb951g"),     RouterModelInfo("RB951G-2HnD", RouterFamily.HOME_WIFI, "Routeur Wi-Fi 2,4 GHz, 5 ports gigabit.")),
        Entry(listOf("rb952"),      RouterModelInfo("hAP lite / hAP mini", RouterFamily.HOME_WIFI)),
        Entry(listOf("rb962"),      RouterModelInfo("hAP ac",   RouterFamily.HOME_WIFI, "Wi-Fi double bande, port SFP.")),
        Entry(listOf("rbd52g"),     RouterModelInfo("hAP ac²",  RouterFamily.HOME_WIFI, "Wi-Fi double bande, très répandu pour les hotspots.")),
        Entry(listOf("rbd53"),      RouterModelInfo("hAP ac³",  RouterFamily.HOME_WIFI, "Wi-Fi double bande, antennes externes.")),
        Entry(listOf("c52ig"),      RouterModelInfo("hAP ac lite / hAP ac²", RouterFamily.HOME_WIFI)),
        Entry(listOf("e62ig", "hapax2"), RouterModelInfo("hAP ax²", RouterFamily.HOME_WIFI, "Wi-Fi 6 double bande.")),
        Entry(listOf("c53uig", "hapax3"), RouterModelInfo("hAP ax³", RouterFamily.HOME_WIFI, "Wi-Fi 6 double bande, port 2,5 G.")),
        Entry(listOf("l41g"),       RouterModelInfo("hAP ax lite", RouterFamily.HOME_WIFI, "Wi-Fi 6 2,4 GHz, entrée de gamme.")),

        // ───────────────────── Ethernet / cœur de réseau / switch ─────────────────────
        Entry(listOf("l009"),       RouterModelInfo("L009UiGS",   RouterFamily.ETHERNET, "Routeur 9 ports avec SFP, RouterOS 7.")),
        Entry(listOf("rb750gr3"),   RouterModelInfo("hEX",        RouterFamily.ETHERNET, "Petit routeur Ethernet 5 ports gigabit.")),
        Entry(listOf("rb760igs"),   RouterModelInfo("hEX S",      RouterFamily.ETHERNET, "Routeur Ethernet 5 ports + SFP.")),
        Entry(listOf("e50ug"),      RouterModelInfo("hEX refresh", RouterFamily.ETHERNET)),
        Entry(listOf("rb750"),      RouterModelInfo("hEX lite / RB750", RouterFamily.ETHERNET)),
        Entry(listOf("rb2011"),     RouterModelInfo("RB2011",     RouterFamily.ETHERNET, "10 ports, écran tactile sur certaines versions.")),
        Entry(listOf("rb3011"),     RouterModelInfo("RB3011",     RouterFamily.ETHERNET)),
        Entry(listOf("rb4011"),     RouterModelInfo("RB4011",     RouterFamily.ETHERNET, "Routeur puissant 10 ports + SFP+.")),
        Entry(listOf("rb5009"),     RouterModelInfo("RB5009",     RouterFamily.ETHERNET, "Routeur puissant 2,5 G / SFP+.")),
        Entry(listOf("rb1100"),     RouterModelInfo("RB1100AHx4", RouterFamily.CORE)),
        Entry(listOf("ccr"),        RouterModelInfo("Cloud Core Router", RouterFamily.CORE, "Routeur de cœur de réseau, nombreux clients.")),
        Entry(listOf("crs", "css"), RouterModelInfo("Cloud Router Switch", RouterFamily.SWITCH)),

        // ───────────────────── LTE / 4G / 5G ─────────────────────
        Entry(listOf("chateau", "d53g", "s53ug", "d53gr"), RouterModelInfo("Chateau", RouterFamily.LTE, "Routeur 4G/5G intérieur.")),
        Entry(listOf("ltap"),       RouterModelInfo("LtAP",       RouterFamily.LTE, "Routeur 4G robuste, véhicule ou extérieur.")),

        // ───────────────────── Outdoor / point-to-point ─────────────────────
        Entry(listOf("lhg", "sxt", "disc", "mant", "groove", "ldf", "qrt", "cube", "dynadish", "netbox", "netmetal", "omnitik", "basebox"),
              RouterModelInfo("Antenne extérieure MikroTik", RouterFamily.OUTDOOR, "Liaison longue distance ou couverture extérieure.")),

        // ───────────────────── Access points ─────────────────────
        Entry(listOf("cap", "wsap"), RouterModelInfo("cAP", RouterFamily.ACCESS_POINT, "Point d'accès plafond.")),
        Entry(listOf("wap", "rbwap"), RouterModelInfo("wAP", RouterFamily.ACCESS_POINT, "Point d'accès mural ou extérieur.")),
        Entry(listOf("audience"), RouterModelInfo("Audience", RouterFamily.HOME_WIFI, "Wi-Fi maillé tri-bande.")),

        // ───────────────────── Virtuel ─────────────────────
        Entry(listOf("chr", "x86", "cloudhostedrouter"), RouterModelInfo("Cloud Hosted Router", RouterFamily.VIRTUAL, "RouterOS en machine virtuelle.")),
    )

    /**
     * Décode un board-name brut (ex. `"RBD52G-5HacD2nD"` / `"RB941-2nD-TC"`)
     * vers un nom commercial + famille.
     *
     * Stratégie :
     *   1. Normalise (minuscules, ne garde que lettres et chiffres).
     *   2. Prend la première entrée dont un fragment est contenu dans le nom normalisé.
     *   3. Si rien, prend le board-name brut mais retourne `UNKNOWN`.
     */
    fun describe(boardName: String?): RouterModelInfo {
        // A null board-name becomes an empty string. raw keeps the original casing and punctuation
        // for display, while matching uses only the normalized form.
        val raw = boardName?.trim().orEmpty()
        // Dashes, spaces and other symbols are dropped so fragments match across separators:
        // "RB941-2nD-TC" becomes "rb9412ndtc", which contains "rb941".
        val normalized = raw.lowercase().filter { it.isLetterOrDigit() }
        // After filtering, the string is empty for null, blank or punctuation-only input such as
        // "---". Such input gets a generic name with an empty hint instead of being shown as the
        // raw text.
        if (normalized.isBlank()) {
            return RouterModelInfo(commercialName = "Routeur MikroTik", family = RouterFamily.UNKNOWN)
        }
        // Première entrée de la liste qui correspond (l'ordre de la liste fait foi).
        val match = entries.firstOrNull { entry ->
            entry.keys.any { key -> normalized.contains(key) }
        }
        // The comparison uses the trimmed raw text, not the normalized one. "RB3011" equals its
        // commercial name ignoring case and is returned as is, whereas "RB941-2nD-TC" yields "hAP
        // lite (RB941-2nD-TC)". With no match, the raw board-name itself is returned under UNKNOWN
        // with an empty hint.
        return match?.let {
            // Personnalise le nom avec le board brut si différent du nom commercial
            // (utile pour les variantes "RB941-2nD-TC").
            if (it.info.commercialName.equals(raw, ignoreCase = true)) it.info
            else it.info.copy(commercialName = "${it.info.commercialName} ($raw)")
        } ?: RouterModelInfo(commercialName = raw, family = RouterFamily.UNKNOWN)
    }
}
