/*
 * The four verdicts that RemoteAccessDiagnosis.feasibility can return from its checks.
 */
package com.obtelin.ticket.domain.model

enum class RemoteFeasibility { DIRECT_POSSIBLE, VPN_ONLY, NO_INTERNET, UNKNOWN }
