/*
 * Lists the repair areas that a finding belongs to, each with a display label and an icon.
 */
package com.obtelin.ticket.data.doctor

/** Grands pôles de la réparation. */
enum class Area(val label: String, val icon: String) {
    INTERNET("Internet", "🌍"),
    DNS("Résolution des noms", "🔤"),
    LAN("Réseau local", "🔌"),
    HOTSPOT("Hotspot", "📶"),
    SYSTEM("Système", "⚙"),
    REMOTE("Accès distant", "🛰"),
    SECURITY("Sécurité", "🛡"),
}
