/*
 * Holds the scanned purge candidates and a total, and count() tallies the candidates for one
 * reason.
 */
package com.obtelin.ticket.data.control

data class PurgeScan(val candidates: List<PurgeCandidate>, val total: Int, val autoInstalled: Boolean) {
    fun count(r: PurgeReason) = candidates.count { it.reason == r }
}
