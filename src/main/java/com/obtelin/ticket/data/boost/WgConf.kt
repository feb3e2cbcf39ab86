package com.obtelin.ticket.data.boost

/** WireGuard .conf 의 필드를 구조화한 결과. */
data class WgConf(
    val privateKey: String,
    val addresses: List<String>,        // [Interface] Address
    val dns: List<String>,              // [Interface] DNS
    val publicKey: String,              // [Peer] PublicKey
    val presharedKey: String?,          // [Peer] PresharedKey (선택)
    val endpointHost: String,           // [Peer] Endpoint 호스트
    val endpointPort: Int,              // [Peer] Endpoint 포트
    val mtu: Int?,                      // [Interface] MTU (선택)
)
