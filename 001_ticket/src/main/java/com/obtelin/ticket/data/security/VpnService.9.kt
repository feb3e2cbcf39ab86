/*
 * Reads and changes router settings through RouterOps for VPN setup. It finds the address clients
 * should dial, lists the active LAN networks, picks a VPN subnet prefix and adds input firewall
 * rules. Each method queries ops.rows afresh instead of caching, so it sees what earlier calls
 * changed. Later runs recognise existing VPN items by the jpc-vpn interface, the pool name and the
 * comment.
 */
package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {

    /**
     * 접속 주소는 `/ip/cloud` — dns-name(DDNS), 비어 있으면 public-address, 둘 다 없으면 빈 문자열.
     * [enable] 일 때 DDNS 가 꺼져 있으면 먼저 켜고 다시 읽는다.
     */
    private suspend fun endpoint(enable: Boolean): String {
        // Only the first /ip/cloud row is used; when there is no row, both lookups below give null
        // and the result is empty.
        var cloud = ops.rows("/ip/cloud").firstOrNull()
        if (enable && cloud != null && cloud["ddns-enabled"] != "true") {
            ops.run("/ip/cloud/set", mapOf("ddns-enabled" to "yes"))
            // Re-read after enabling DDNS so that a newly assigned dns-name can be picked up by
            // the check below.
            cloud = ops.rows("/ip/cloud").firstOrNull()
        }
        if (!cloud?.get("dns-name").isNullOrBlank()) return cloud?.get("dns-name") ?: ""
        return cloud?.get("public-address") ?: ""
    }

    /** LAN 쪽 인터페이스에 붙은 활성 `/ip/address` 의 네트워크(CIDR, 접두 길이가 없으면 /24). */
    private suspend fun lanNets(): List<String> {
        val lan = ops.sides().lan.toSet()
        return ops.rows("/ip/address")
            .filter { it["interface"] in lan && it["disabled"] != "true" }
            .mapNotNull { r -> r["network"]?.let { n -> "$n/${(r["address"] ?: "").substringAfter('/', "24")}" } }
            .distinct()
    }

    /**
     * VPN 서브넷 접두사(앞 세 옥텟). 이미 jpc-vpn 주소(WG)나 jpc-vpn-pool(L2TP)이 있으면 그걸 쓰고,
     * 없으면 기존 주소·풀과 겹치지 않는 첫 후보를, 모두 겹치면 첫 후보를 고른다.
     */
    private suspend fun freeNet(wg: Boolean): String {
        if (wg) ops.rows("/ip/address").firstOrNull { it["interface"] == "jpc-vpn" }?.get("address")
            ?.let { return it.substringBefore('/').substringBeforeLast('.') }
        else ops.rows("/ip/pool").firstOrNull { it["name"] == "jpc-vpn-pool" }?.get("ranges")
            ?.let { return it.substringBefore('-').substringBeforeLast('.') }
        val used = ops.rows("/ip/address").mapNotNull { it["address"]?.substringBefore('/')?.substringBeforeLast('.') }.toSet() +
            ops.rows("/ip/pool").flatMap { (it["ranges"] ?: "").split(',').map { r -> r.substringBefore('-').substringBeforeLast('.') } }
        val candidates = if (wg) WG_NETS else L2TP_NETS
        return candidates.firstOrNull { it !in used } ?: candidates.first()
    }

    /** input 체인에 VPN 용 accept 룰을 첫 비동적 룰 앞(`place-before`)에 넣는다. 같은 id 의 룰이
     *  이미 있으면 다시 만들지 않는다(멱등). [ports] null 이면 포트 없이 프로토콜만 연다. */
    private suspend fun openPort(id: String, proto: String, ports: String?) {
        val f = "/ip/firewall/filter"
        if (ops.rows(f).any { it["comment"] == "jpc-vpn:$id" }) return
        // Placing the rule before the first static rule puts the accept ahead of configured drop
        // rules, and dynamic rules are never used as anchors; with no static rule the new rule is
        // appended.
        val anchor = ops.rows(f).firstOrNull { it["dynamic"] != "true" }?.get(".id")
        val r = mutableMapOf("chain" to "input", "protocol" to proto)
        if (ports != null) r["dst-port"] = ports
        r["action"] = "accept"
        r["comment"] = "jpc-vpn:$id"
        if (anchor != null) r["place-before"] = anchor
        // A failed add throws here instead of being ignored.
        ops.add(f, r).getOrThrow()
    }

    companion object {
        private val WG_NETS = listOf("10.10.20.0", "10.86.0.0", "10.87.0.0", "10.90.0.0", "10.99.0.0", "172.18.0.0")
        private val L2TP_NETS = listOf("10.64.0.0", "10.86.0.0", "10.95.0.0", "172.31.0.0", "192.168.250.0")
    }
}
