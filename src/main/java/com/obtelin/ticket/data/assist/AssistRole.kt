/*
 * Lists the remote-assist roles, each tying a group name to a display label, a description and the
 * exact set of permissions that group receives. All three sets share read, test, api and password,
 * and the roles differ in write, Winbox/web access and system-level rights.
 */
package com.obtelin.ticket.data.assist

/**
 * Rôles d'accompagnement et l'habilitation exacte qu'ils reçoivent.
 *
 * Aucun de ces rôles ne contient `policy`.
 */
enum class AssistRole(
    val group: String,
    val label: String,
    val description: String,
    val allow: Set<String>,
) {
    /**
     * Gets write and api but neither winbox nor web, so work goes through the app only.
     */
    SELLER(
        group = "jpc-vendeur",
        label = "Aide aux tickets",
        description = "Crée et vend des tickets depuis l'app ObteLin ; pas de Winbox, ne touche pas à la configuration",
        allow = setOf("read", "write", "test", "api", "password"),
    ),
    /**
     * The widest set, adding ssh, ftp, reboot, sniff, sensitive, romon and rest-api.
     */
    TECH(
        group = "jpc-technicien",
        label = "Technicien",
        description = "Dépanne tout (Winbox, WebFig, app) sauf les comptes et mots de passe",
        allow = setOf(
            "local", "ssh", "ftp", "reboot",
            "read", "write", "test",
            "winbox", "password", "web", "sniff", "sensitive",
            "api", "romon", "rest-api",
        ),
    ),
    /**
     * Lacks write, so it can open Winbox and the web interface yet change nothing.
     */
    VIEWER(
        group = "jpc-lecture",
        label = "Observateur",
        description = "Regarde la configuration et les ventes, ne modifie rien",
        allow = setOf("read", "test", "winbox", "web", "api", "password"),
    );
}
