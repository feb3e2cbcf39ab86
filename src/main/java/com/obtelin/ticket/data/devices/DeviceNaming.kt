/*
 * Stateless helpers turn DHCP lease data into a display name. bestName takes the first non-blank
 * value among a lease comment that is not a technical tag, the identity and the host-name. When no
 * name is found, fallback builds a label from the vendor or from a private-MAC guess. sanitize
 * cleans a name before it is written back to a lease.
 */
package com.obtelin.ticket.data.devices

import java.util.Locale

/**
 * Pur Kotlin, testable : classifie les baux DHCP et en dérive un nom lisible.
 */
object DeviceNaming {

    /**
     * MAC aléatoire/privée : le 2e chiffre HEX de l'octet de poids fort est
     * 2, 6, A ou E quand le bit "localement administrée" est levé.
     */
    fun randomMac(mac: String): Boolean =
        mac.getOrNull(1)?.uppercaseChar() in setOf('2', '6', 'A', 'E')

    /**
     * OS probable depuis l'identifiant de classe du client DHCP.
     * "" si non identifié.
     */
    fun osFromClassId(classId: String?): String = when {
        // A null or blank id returns "" before any lowercase call. The checks run in order, so an
        // id containing both "android" and "dhcpcd" gives "Android".
        classId.isNullOrBlank() -> ""
        "android" in classId.lowercase() -> "Android"
        "msft" in classId.lowercase() -> "PC Windows"
        "dhcpcd" in classId.lowercase() -> "Linux / Android"
        "udhcp" in classId.lowercase() -> "Équipement Linux"
        "ubnt" in classId.lowercase() -> "Ubiquiti"
        "mikrotik" in classId.lowercase() -> "MikroTik"
        else -> ""
    }

    /** Le commentaire est un tag/diag JPC, pas un NOM à montrer au client. */
    fun technical(comment: String?): Boolean {
        val c = comment.orEmpty()
        // A null comment becomes "", which is never technical. The prefix match is case-sensitive,
        // so "JPC-x" still counts as a name.
        return c.startsWith("jpc-") || c.startsWith("jpc @") || c.startsWith("jpc:")
    }

    /**
     * Nom humain : commentaire du bail (sauf tag technique) → identity →
     * host-name. "" si rien de lisible.
     */
    fun bestName(leaseComment: String?, identity: String?, hostName: String?): String =
        listOf(
            leaseComment?.takeUnless { technical(it) },
            identity,
            hostName,
        ).firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()

    /**
     * Étiquette de secours quand aucun nom n'est connu : la marque, sinon
     * "Téléphone (MAC privée)" pour une MAC aléatoire, sinon "Appareil".
     * Suffixée des 5 derniers caractères de la MAC quand il y en a.
     */
    fun fallback(mac: String, vendor: String): String {
        // For example, "aa:bb:cc:dd:ee:ff" gives the tail "EE:FF". An empty MAC gives an empty
        // tail, so the label has no suffix.
        val tail = mac.takeLast(5).uppercase()
        val base = when {
            vendor.isNotBlank() -> vendor
            // randomMac reads only the second character, so "02:11:…" gives '2' and counts as
            // private.
            randomMac(mac) -> "Téléphone (MAC privée)"
            else -> "Appareil"
        }
        return if (tail.isBlank()) base else "$base · $tail"
    }

    /** Ce qu'on renvoie à /ip/dhcp-server/lease : ni antislash, ni guillemet, ni saut de ligne ; 40 caractères max. */
    fun sanitize(name: String): String =
        name.trim().replace(Regex("[\\\\\"\\r\\n]"), "").take(40)
}
