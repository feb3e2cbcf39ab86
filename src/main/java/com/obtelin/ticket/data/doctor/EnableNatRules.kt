/*
 * Re-enables NAT rules by id, stops at the first rule the router refuses, and returns the size of
 * the input list as the count.
 */
package com.obtelin.ticket.data.doctor

/** Réactive les règles NAT données. */
suspend fun RouterDoctor.enableNatRules(nat: List<Map<String, String>>): String {
    for (r in nat) ops.set("/ip/firewall/nat", r[".id"]!!, mapOf("disabled" to "no")).getOrThrow()
    return "${nat.size} règle(s) réactivée(s)"
}
