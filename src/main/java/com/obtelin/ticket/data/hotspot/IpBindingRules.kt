/*
 * Turns a user-entered hotspot IP-binding draft into the kebab-case parameter map for a RouterOS
 * REST request. params validates the draft with normalizeMac and validIpv4, and runCatching turns
 * any rejection into a failed Result that carries the user-facing message. Type maps RouterOS type
 * strings to display labels and help texts.
 */
package com.obtelin.ticket.data.hotspot

/**
 * Types de liaison « ip-binding » de RouterOS et validation de saisie.
 *
 *  - bypassed : l'appareil n'est pas capturé par le portail (accès libre).
 *  - regular  : l'appareil voit la page de connexion (adresse fixe possible).
 *  - blocked  : accès coupé, même avec un code valide.
 */
object IpBindingRules {

    enum class Type(val ros: String, val label: String, val help: String) {
        BYPASSED("bypassed", "Accès libre", "L'appareil navigue sans passer par la page de connexion."),
        BLOCKED("blocked", "Bloqué", "L'appareil n'a plus aucun accès, même avec un code."),
        REGULAR("regular", "Normal", "L'appareil passe par la page de connexion (adresse fixe possible).");

        companion object {
            /**
             * A null or unrecognised RouterOS value falls back to REGULAR instead of failing.
             */
            fun of(ros: String?): Type = entries.firstOrNull { it.ros == ros } ?: REGULAR
        }
    }

    data class Draft(
        val mac: String = "",
        val address: String = "",
        val toAddress: String = "",
        val type: Type = Type.BYPASSED,
        val server: String = "all",
        val comment: String = "",
    )

    /**
     * Normalise une adresse MAC au format RouterOS « AA:BB:CC:DD:EE:FF ».
     * Retourne null si elle est invalide.
     */
    fun normalizeMac(raw: String): String? {
        /**
         * All separators are dropped, so "aa-bb-cc-dd-ee-ff" and "aabb.ccdd.eeff" both become
         * twelve characters before the hex check.
         */
        val hex = raw.trim().uppercase().filter { it.isLetterOrDigit() }
        if (hex.length != 12 || hex.any { it !in "0123456789ABCDEF" }) return null
        return hex.chunked(2).joinToString(":")
    }

    /** Vrai si la chaîne est une adresse IPv4 valide. */
    fun validIpv4(raw: String): Boolean =
        raw.trim().split('.').let { parts ->
            parts.size == 4 && parts.all {
                // The three-character cap keeps toInt within range, and "256" is still rejected by
                // the 0..255 check.
                it.isNotEmpty() && it.length <= 3 && it.all { c -> c.isDigit() } &&
                    it.toInt() in 0..255
            }
        }

    /**
     * Construit le corps de la requête REST (paramètres en kebab-case).
     * Retourne un échec avec un message explicite si la saisie est invalide.
     */
    fun params(d: Draft): Result<Map<String, String>> = runCatching {
        // A blank MAC counts as absent. error throws an exception that runCatching turns into a
        // failed Result.
        val mac = d.mac.takeIf { it.isNotBlank() }?.let {
            normalizeMac(it) ?: error("Adresse MAC invalide (ex. AA:BB:CC:DD:EE:FF).")
        }
        val address = d.address.trim().takeIf { it.isNotEmpty() }?.also {
            require(validIpv4(it)) { "Adresse IP invalide." }
        }
        val toAddress = d.toAddress.trim().takeIf { it.isNotEmpty() }?.also {
            require(validIpv4(it)) { "Adresse de traduction invalide." }
        }
        // At least one identifier is required, and a translation address is accepted only together
        // with a source IP.
        require(mac != null || address != null) { "Indiquez une adresse MAC ou une adresse IP." }
        require(toAddress == null || address != null) {
            "La traduction d'adresse exige une adresse IP source."
        }

        buildMap {
            mac?.let { put("mac-address", it) }
            address?.let { put("address", it) }
            toAddress?.let { put("to-address", it) }
            put("type", d.type.ros)
            // A blank server falls back to "all", and double quotes in the comment become single
            // quotes.
            put("server", d.server.ifBlank { "all" })
            put("comment", d.comment.trim().replace("\"", "'"))
        }
    }
}
