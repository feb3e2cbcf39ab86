/*
 * Lists the four kinds of account, each carrying a French display label, an icon and a hint
 * describing its access terms.
 */
package com.obtelin.ticket.data.accounts

enum class AccountKind(val label: String, val icon: String, val hint: String) {
    STAFF("Personnel", "👔", "Employés de l'entreprise : à vie, vitesse dédiée"),
    PARTNER("Partenaire", "🤝", "Associé, fournisseur d'antenne ou d'équipement : à vie ou jusqu'à une date"),
    CLIENT("Client fidèle", "⭐", "Abonné nommé avec son forfait, rechargeable"),
    GUEST("Invité", "🎟", "Accès temporaire pour un visiteur"),
}
