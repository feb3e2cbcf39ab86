package com.obtelin.ticket.platform

/**
 * Un routeur découvert sur le réseau local via MNDP (MikroTik Neighbor Discovery Protocol).
 */
data class MndpDevice(
    /** Adresse IP du routeur. */
    val ip: String = "",
    /** Adresse MAC. */
    val mac: String = "",
    /** Identité du routeur. */
    val identity: String = "",
    /** Plateforme. */
    val platform: String = "",
    /** Version. */
    val version: String = "",
    /** Modèle. */
    val board: String = "",
    /** Nom d'interface. */
    val iface: String = "",
    /** Identifiant logiciel. */
    val softwareId: String = "",
)
