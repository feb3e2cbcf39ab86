/*
 * Decodes a Hotspot profile row's on-login script into expiry-engine state. The factory finds the
 * quoted :put marker with a regex, splits it on commas and reads the mode, price, validity,
 * selling price and lock-user fields by position. validitySeconds recomputes seconds from the
 * stored validity on every read.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.routeros.MikrotikScripts

/**
 * Expiry-engine state of one Hotspot user profile, decoded from its `on-login`
 * script. [hasMarker] means an expiry marker (rem/ntf) with a valid validity exists.
 * [upToDate] means the script contains the jpc-v5 engine.
 */
data class ProfileEngine(
    val name: String,
    val hasMarker: Boolean,
    val upToDate: Boolean,
    val notice: Boolean,
    val validity: String?,
    /** Price field of the marker (segment 2). "0" when blank. */
    val price: String = "0",
    /** Selling price field of the marker (segment 4). "0" when blank. */
    val sellingPrice: String = "0",
    /** True when the marker's lock-user field (segment 6) is "Enable", ignoring case. */
    val lockUser: Boolean = false,
) {
    /** Base validity in seconds, 0 when there is none. */
    val validitySeconds: Long get() = validity?.let { MikrotikScripts.validitySeconds(it) } ?: 0

    companion object {
        /**
         * Missing keys read as empty strings, so an empty row gives a blank name, no marker and
         * upToDate false.
         */
        fun fromProfileRow(row: Map<String, String>): ProfileEngine {
            val name = row["name"].orEmpty()
            val onLogin = row["on-login"].orEmpty()
            // Expiry marker: ":put (",rem,<price>,<validity>,..."). A validity that is blank
            // or does not parse to a positive duration counts as no marker.
            val marker = Regex(""":put \("(,[^"]*)"\)""").find(onLogin)?.groupValues?.get(1)
            // The captured group starts with a comma, so segment 0 is empty: ",rem,500,1d,800"
            // splits to ["", "rem", "500", "1d", "800"], giving mode rem, price 500 and validity
            // candidate 1d.
            val parts = marker?.split(",") ?: emptyList()
            val mode = parts.getOrNull(1).orEmpty()
            val validity = parts.getOrNull(3)?.trim()?.takeIf {
                it.isNotBlank() && MikrotikScripts.validitySeconds(it) > 0
            }
            // notice still follows mode ntf even when this is false because no valid validity
            // exists.
            val hasMarker = marker != null && (mode == "rem" || mode == "ntf") && validity != null
            // Absent segments give "0" prices, and lockUser is false because a null never equals
            // "Enable".
            return ProfileEngine(
                name = name,
                hasMarker = hasMarker,
                upToDate = onLogin.contains("jpc-v5"),
                notice = mode == "ntf",
                validity = validity,
                price = parts.getOrNull(2)?.trim().orEmpty().ifBlank { "0" },
                sellingPrice = parts.getOrNull(4)?.trim().orEmpty().ifBlank { "0" },
                lockUser = parts.getOrNull(6)?.trim().equals("Enable", ignoreCase = true),
            )
        }
    }
}
