/*
 * Applies the fixes of selected problem findings from a Checkup, ordered DNS first and Internet
 * last, then examines the router again to build a before/after report. After every state change a
 * fresh step list is passed to the callback. A failed fix is recorded on its step and the loop
 * goes on, but coroutine cancellation still stops it. The DNS fix rewrites the server list, clears
 * any DoH server, flushes the cache and disables enabled output rules that drop or reject port 53.
 */
package com.obtelin.ticket.data.doctor

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// This file is part 3 of 4 of the RouterDoctor class. It holds the repair flow, which applies the
// fixes for problem findings in order and reports their progress, and the DNS repair step.
// Members used here but declared in other parts:
//   private fun on(r: Map<String, String>): Boolean
//   suspend fun examine(): Checkup
class RouterDoctor(internal val ops: RouterOps) {

    /**
     * Applique les correctifs choisis (par défaut ceux auto-appliquables), signale l'avancement
     * de chaque étape puis réexamine le routeur.
     */
    suspend fun repair(
        before: Checkup,
        ids: Set<String>? = null,
        onSteps: (List<FixStep>) -> Unit = {},
    ): RepairReport {
        // Findings caused by another finding are skipped; with null ids only auto-fixable ones
        // run, otherwise exactly the requested ids.
        val todo = before.findings.filter {
            it.problem && it.fix != null && it.causedBy == null &&
                (if (ids == null) it.autoFixable else it.id in ids)
        }
        // DNS d'abord, Internet en dernier.
        val ordered = todo.sortedBy { if (it.area == Area.DNS) 0 else if (it.area == Area.INTERNET) 2 else 1 }
        var steps = ordered.map { FixStep(it.id, it.fix!!.label) }
        fun upd(id: String, st: FixState, d: String) {
            // The list is replaced, not mutated, so lists already given to onSteps keep their
            // states.
            steps = steps.map { if (it.id == id) FixStep(it.id, it.label, st, d) else it }
            onSteps(steps)
        }
        onSteps(steps)
        for (f in ordered) {
            upd(f.id, FixState.RUNNING, "")
            runCatching { f.fix!!.run() }
                .onSuccess { upd(f.id, FixState.DONE, it) }
                .onFailure {
                    // Rethrowing keeps runCatching from swallowing cancellation.
                    if (it is CancellationException) throw it
                    upd(f.id, FixState.FAILED, (it.message ?: "").ifBlank { "refusé par le routeur" })
                }
            // A successful Internet fix pauses 1.5 s before the next fix or the final examine.
            if (f.area == Area.INTERNET && steps.first { it.id == f.id }.state == FixState.DONE)
                delay(1500)
        }
        return RepairReport(before, examine(), steps)
    }

    // ════════════════════════ CORRECTIFS ════════════════════════

    private suspend fun repairDns(row: Map<String, String>): String {
        val current = (row["servers"] ?: "").split(',', ' ').map { it.trim() }
            .filter { it.matches(Regex("""^\d+\.\d+\.\d+\.\d+$""")) }
        val servers = (listOf("1.1.1.1", "8.8.8.8") + current).distinct().joinToString(",")
        val p = mutableMapOf("servers" to servers, "allow-remote-requests" to "yes")
        if ((row["use-doh-server"] ?: "").isNotBlank()) p["use-doh-server"] = ""
        // A rejected set fails the whole step; the flush result is not checked.
        ops.run("/ip/dns/set", p).getOrThrow()
        ops.run("/ip/dns/cache/flush")
        // Désactive les règles output drop/reject qui bloquent le DNS (port 53).
        val blocking = ops.rows("/ip/firewall/filter").filter { r ->
            r["chain"] == "output" && on(r) && r["action"] in setOf("drop", "reject") &&
                (r["dst-port"] ?: "").split(',').any { it == "53" }
        }
        blocking.forEach { r -> ops.set("/ip/firewall/filter", r[".id"]!!, mapOf("disabled" to "yes")) }
        return "serveurs DNS $servers" + if (blocking.isNotEmpty()) " · ${blocking.size} règle bloquant le DNS désactivée" else ""
    }

}
