/*
 * Reads the NAT table and accepts any enabled srcnat masquerade that has no out-interface, uses
 * the current WAN out-interface, or has an interface list set. Otherwise it adds one tagged rule.
 * `wanOut` is a shared mutable holder, so the interface used is whatever value sits in `element`
 * when the step runs.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

/**
 * NAT step of the router setup: adds a srcnat masquerade towards [wanOut] unless an enabled
 * masquerade already covers it (no out-interface, the same out-interface, or an interface list).
 *
 * Returns `null` when a masquerade is already present.
 */
internal suspend fun natStep(client: MikrotikClient, wanOut: Ref.ObjectRef<String>): String? {
    // A failed listing counts as an empty table, so a rule is then added.
    val rules = client.listTable("/ip/firewall/nat").getOrDefault(emptyList())
    val present = rules.any {
        // A row without a `disabled` field counts as enabled, and any non-null
        // `out-interface-list` counts as covering the WAN.
        it["chain"] == "srcnat" && it["action"] == "masquerade" && it["disabled"] != "true" &&
            (it["out-interface"].isNullOrBlank() || it["out-interface"] == wanOut.element ||
                it["out-interface-list"] != null)
    }
    if (present) return null
    client.addRow(
        "/ip/firewall/nat",
        mapOf(
            "chain" to "srcnat",
            "out-interface" to wanOut.element,
            "action" to "masquerade",
            "comment" to "jpc-setup NAT",
        ),
    ).getOrThrow()
    return "masquerade vers ${wanOut.element}"
}
