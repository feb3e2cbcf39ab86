/*
 * Holds the results of network checks and works out a RemoteFeasibility verdict each time it is
 * read; a failed internet check always wins over any NAT kind.
 */
package com.obtelin.ticket.domain.model

data class RemoteAccessDiagnosis(
    val internetOk: Boolean,
    val publicAddress: String,
    val dnsName: String,
    val ddnsEnabled: Boolean,
    val natKind: String,         // "public"/"cgnat"/"private"
) {
    val feasibility: RemoteFeasibility
        get() = when {
            !internetOk -> RemoteFeasibility.NO_INTERNET
            natKind == "public" -> RemoteFeasibility.DIRECT_POSSIBLE
            // Matching is exact and case-sensitive, so any other natKind string gives UNKNOWN.
            natKind == "cgnat" || natKind == "private" -> RemoteFeasibility.VPN_ONLY
            else -> RemoteFeasibility.UNKNOWN
        }
}
