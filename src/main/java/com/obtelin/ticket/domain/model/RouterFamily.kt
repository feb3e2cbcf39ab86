/*
 * Lists router categories; each constant carries a fixed French display string, read through
 * label.
 */
package com.obtelin.ticket.domain.model

/**
 * MikroTik router category, each with its display label.
 */
enum class RouterFamily(val label: String) {
    HOME_WIFI("Routeur Wi-Fi"),
    ETHERNET("Routeur Ethernet"),
    LTE("Routeur 4G/5G"),
    OUTDOOR("Antenne extérieure"),
    ACCESS_POINT("Point d'accès"),
    SWITCH("Commutateur"),
    CORE("Routeur cœur de réseau"),
    VIRTUAL("Routeur virtuel (CHR / x86)"),
    /**
     * UNKNOWN's label names no specific category.
     */
    UNKNOWN("Routeur MikroTik"),
}
