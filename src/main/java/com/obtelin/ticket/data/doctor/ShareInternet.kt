/*
 * Adds one tagged srcnat masquerade rule for each target interface, then returns the list of
 * targets.
 */
package com.obtelin.ticket.data.doctor

/** Crée une règle srcnat masquerade sur chaque interface cible. */
suspend fun RouterDoctor.shareInternet(targets: List<String>): String {
    // getOrThrow stops at the first failed add, and adds already made are not undone here.
    for (w in targets) ops.add("/ip/firewall/nat", mapOf(
        "chain" to "srcnat", "action" to "masquerade",
        "out-interface" to w, "comment" to "jpc-fix: partage Internet")).getOrThrow()
    return "partage créé sur " + targets.joinToString()
}
