/*
 * Holds a fixed, ordered catalogue of captive portal presets and finds a preset by its id. byId
 * scans all for the first preset whose id matches and otherwise falls back to the first entry, so
 * byId("unknown") returns the "ora" preset instead of null. The order of the list therefore
 * decides both the fallback and which entry wins if two presets share an id.
 */
package com.obtelin.ticket.ui.portal

/** Catalogue de préréglages de portail captif. */
object PortalPresets {

    /**
     * Built once, on first access to the object, and never changed afterwards. It must stay
     * non-empty, because the byId fallback calls first(), which throws on an empty list. Each
     * entry gives hex colours in primary, secondary, accent order, then tagline and welcome text.
     */
    val all: List<PortalPreset> = listOf(
        PortalPreset("ora", "OR.A Signature", "Standard", "\uD83D\uDCF6",
            "#7B3F8E", "#2196F3", "#4CAF50",
            "Connectez-vous pour acceder a Internet", "Bienvenue !"),
        PortalPreset("obtelin", "ObteLin Sky", "Standard", "\u2601\uFE0F",
            "#0EA5E9", "#2563EB", "#06B6D4",
            "Authentifiez-vous pour naviguer", "WiFi Hotspot"),
        PortalPreset("cafe", "Cafe & Bar", "Restauration", "\u2615",
            "#C98A3A", "#8B5E34", "#E0A458",
            "Prenez un cafe et surfez gratuitement", "Savourez, connectez-vous"),
        PortalPreset("restaurant", "Restaurant", "Restauration", "\uD83C\uDF7D\uFE0F",
            "#D64545", "#B02E2E", "#F08A5D",
            "Connectez-vous pendant votre repas", "Bon appetit !"),
        PortalPreset("hotel", "Hotel Luxe", "Hospitalite", "\uD83C\uDFE8",
            "#B8860B", "#1B3A5B", "#C9A24B",
            "Entrez votre code d'acces client", "Bienvenue dans votre suite"),
        PortalPreset("sante", "Clinique / Hopital", "Sante", "\uD83C\uDFE5",
            "#2FA39A", "#1E88E5", "#4CAF50",
            "Connexion securisee de l'etablissement", "Espace patients & visiteurs"),
        PortalPreset("corporate", "Corporate", "Entreprise", "\uD83D\uDCBC",
            "#3B6FD6", "#1E3A8A", "#06B6D4",
            "Authentifiez-vous pour continuer", "Reseau professionnel"),
        PortalPreset("boutique", "Boutique / Shopping", "Commerce", "\uD83D\uDECD\uFE0F",
            "#D94F9C", "#7B3F8E", "#F06292",
            "Profitez du WiFi pendant vos achats", "Shopping & WiFi offert"),
        PortalPreset("gaming", "Gaming / Cyber", "Loisirs", "\uD83C\uDFAE",
            "#8A5CF6", "#6D28D9", "#EC4899",
            "Connexion haute vitesse pour les joueurs", "Ready Player One"),
        PortalPreset("campus", "Campus / Ecole", "Education", "\uD83C\uDF93",
            "#3AA657", "#2196F3", "#66BB6A",
            "Connectez-vous avec vos identifiants", "Espace etudiants"),
    )

    /** Préréglage d'identifiant [id], ou le premier du catalogue s'il n'existe pas. */
    fun byId(id: String): PortalPreset = all.firstOrNull { it.id == id } ?: all.first()
}
