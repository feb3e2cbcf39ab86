/*
 * Re-enables rules, each at its own menu path, and counts only the set calls that succeed.
 */
package com.obtelin.ticket.data.doctor

/**
 * Réactive nos propres règles désactivées et compte celles dont la réactivation a réussi.
 */
suspend fun RouterDoctor.enableOwnRules(ours: List<Pair<String, Map<String, String>>>): String {
    var n = 0
    for ((p, r) in ours) {
        // A failed set is counted as a miss rather than thrown, so the later rules still run.
        val ok = ops.set(p, r[".id"]!!, mapOf("disabled" to "no")).isSuccess
        if (ok) n++
    }
    return "$n règle(s) réactivée(s)"
}
