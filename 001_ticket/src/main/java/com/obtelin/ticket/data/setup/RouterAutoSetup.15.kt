/*
 * Groups the value types for automatic router setup: port descriptions with derived kind labels,
 * status enums for setup areas and steps, and Wi-Fi edits that render as a set command.
 */
package com.obtelin.ticket.data.setup

object RouterAutoSetup {

    /**
     * A router port. [comment] is the port's comment, empty by default.
     */
    data class PortInfo(
        val name: String,
        val type: String,
        val running: Boolean,
        val disabled: Boolean,
        val bridge: String?,
        val hasIp: Boolean,
        val isWan: Boolean,
        val comment: String = "",
    ) {
        /**
         * Both "wlan" and "wifi" count as wireless, compared case-sensitively.
         */
        val isWireless get() = type == "wlan" || type == "wifi"
        /**
         * Order matters: wireless wins first, then a case-insensitive "sfp" name prefix, so an
         * "sfp1" port of type "ether" is labelled SFP; anything else shows its raw type.
         */
        val kindLabel get() = when {
            isWireless -> "Wi-Fi"
            name.startsWith("sfp", true) -> "SFP"
            type == "ether" -> "Ethernet"
            else -> type
        }
    }

    private class Skip(reason: String) : Exception(reason)

    // ──────────────────────────────────────────────────────────────────────────── State + policy

    /** Traffic-light state for one setup area. */
    enum class State { OK, TODO, BLOCKED, INFO }

    data class Step(
        val id: String,
        val title: String,
        val status: StepStatus = StepStatus.PENDING,
        val detail: String = "",
    )

    enum class StepStatus { PENDING, RUNNING, DONE, SKIPPED, FAILED }

    data class WifiOp(val path: String, val id: String, val name: String, val params: Map<String, String>) {

        /** `set` command for the interface found by [name], with [params] as `key=value` pairs. */
        fun script(): String {
            // Outer slashes are trimmed and inner ones become spaces, so "/interface/wifi/" gives
            // "/interface wifi".
            val cmd = "/" + path.trim('/').replace('/', ' ')
            val sel = "[find name=${rosString(name)}]"
            // Keys are written as given, while the name and each value pass through rosString;
            // empty params leave a trailing space.
            return "$cmd set $sel " + params.entries.joinToString(" ") { (k, v) -> "$k=${rosString(v)}" }
        }
    }

    // ──────────────────────────────────────────────────────────────────────────────── data

    enum class WanMode { KEEP, DHCP, STATIC, PPPOE }

    enum class WifiSecurity { OPEN, KEEP, WPA }
}
