/*
 * Suspending operations on router paths that report failure through Result instead of throwing.
 * list and call return rows as string-keyed maps, while add, set, remove and run report only
 * success or failure.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.MikrotikClient

/** Operacoes genericas sobre caminhos do roteador. */
interface RouterOps {
    suspend fun list(path: String, filters: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>
    /** add com campos. Retorna sucesso/erro. */
    suspend fun add(path: String, params: Map<String, String>): Result<Unit>
    /** set do item .id = id. */
    suspend fun set(path: String, id: String, params: Map<String, String>): Result<Unit>
    /**
     * Removes the item with this id under the given path.
     */
    suspend fun remove(path: String, id: String): Result<Unit>
    /** executa um comando sem id de item. */
    suspend fun run(path: String, params: Map<String, String> = emptyMap()): Result<Unit>
    /** chamada de comando que devolve os itens da resposta. */
    suspend fun call(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>
}

/*
 * Adapts a MikrotikClient or a RouterRepository to RouterOps, and builds router-side security
 * setup on that interface. Table reads go through rows, so an unreadable table counts as empty
 * rather than failing. sides() infers the Internet-facing and client-facing interfaces from
 * existing config, and its NetSides result is meant to feed ensureLists(), which creates the
 * jpc-wan/jpc-lan lists and syncs their members.
 */
/**
 * Name of the only lists ensureLists will create or edit, together with JPC_LAN.
 */
const val JPC_WAN = "jpc-wan"
const val JPC_LAN = "jpc-lan"

/**
 * Every operation forwards unchanged to the client, keeping its Result.
 */
fun MikrotikClient.routerOps(): RouterOps = object : RouterOps {
    val c = this@routerOps
    override suspend fun list(path: String, filters: Map<String, String>) = c.listTable(path, filters)
    override suspend fun add(path: String, params: Map<String, String>) = c.addRow(path, params)
    override suspend fun set(path: String, id: String, params: Map<String, String>) = c.setRow(path, id, params)
    override suspend fun remove(path: String, id: String) = c.removeRow(path, id)
    override suspend fun run(path: String, params: Map<String, String>) = c.runCommand(path, params)
    override suspend fun call(path: String, params: Map<String, String>) = c.call(path, params)
}

fun RouterRepository.routerOps(): RouterOps = object : RouterOps {
    val r = this@routerOps
    override suspend fun list(path: String, filters: Map<String, String>) = r.listTable(path, filters)
    override suspend fun add(path: String, params: Map<String, String>) = r.addRow(path, params)
    override suspend fun set(path: String, id: String, params: Map<String, String>) = r.setRow(path, id, params)
    override suspend fun remove(path: String, id: String) = r.removeRow(path, id)
    override suspend fun run(path: String, params: Map<String, String>) = r.runCommand(path, params)
    // Unlike the client adapter, call routes to callRaw here.
    override suspend fun call(path: String, params: Map<String, String>) = r.callRaw(path, params)
}

/** Lignes d'une table RouterOS ; liste vide en cas d'échec. */
suspend fun RouterOps.rows(path: String, filters: Map<String, String> = emptyMap()): List<Map<String, String>> =
    list(path, filters).getOrElse { emptyList() }

/** Version RouterOS (ex. "7.16.2"), on garde les deux premiers composants. */
fun rosVersion(v: String?): Pair<Int, Int> {
    // Takes the first "major.minor" match anywhere in the text: "7.16.2" gives 7 to 16; null or
    // text without digits gives 0 to 0.
    val m = Regex("(\\d+)\\.(\\d+)").find(v ?: "") ?: return 0 to 0
    return m.groupValues[1].toInt() to m.groupValues[2].toInt()
}

/** Les deux côtés (WAN = Internet, LAN = clients) d'après ce qui existe déjà sur le routeur.
 *  WAN = membres actifs de la liste WAN + PPPoE actifs + interface de la route par défaut
 *  active + dhcp-client actifs ; LAN = membres actifs de la liste LAN + dhcp-server +
 *  hotspot, hors interfaces déjà côté WAN. */
suspend fun RouterOps.sides(): NetSides {
    // Fetched once and reused for both the WAN and LAN list lookups.
    val lists = rows("/interface/list/member")
    // Disabled entries are skipped; an entry whose disabled field is missing counts as enabled.
    fun members(l: String) = lists.filter { it["list"] == l && it["disabled"] != "true" }.mapNotNull { it["interface"] }
    val pppoe = rows("/interface/pppoe-client").filter { it["disabled"] != "true" }.mapNotNull { it["name"] }
    val dhcp = rows("/ip/dhcp-client").filter { it["disabled"] != "true" }.mapNotNull { it["interface"] }
    val route = rows("/ip/route")
        .filter { it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" }
        .mapNotNull { r ->
            val g = r["immediate-gw"] ?: r["gateway-status"] ?: ""
            g.substringAfter('%', "").ifBlank { g.substringAfter("via ", "").substringBefore(' ') }.ifBlank { null }
        }
    // An interface found by several sources appears once; the first occurrence keeps its position.
    val wan = (members("WAN") + pppoe + route + dhcp).distinct().filter { it.isNotBlank() }
    // Côté LAN : membres de la liste LAN + dhcp-server + hotspot.
    val rawLan = (members("LAN") + rows("/ip/dhcp-server").mapNotNull { it["interface"] } +
        rows("/ip/hotspot").mapNotNull { it["interface"] }).distinct().filter { it.isNotBlank() }
    // Dernier argument : interfaces côté LAN qui sont aussi côté WAN.
    return NetSides(wan, rawLan.filter { it !in wan }, JPC_WAN, JPC_LAN, rawLan.filter { it in wan })
}

/** Crée, si absentes, les listes jpc-wan/jpc-lan portant les BONNES interfaces :
 *  on retire les membres stale (qui ne sont plus le bon côté) puis on ajoute les manquants.
 *  Idempotent ; opère sur les listes jpc-* uniquement. */
suspend fun RouterOps.ensureLists(s: NetSides) {
    // Both snapshots are read before any change, so membership decisions use the state at entry.
    val existing = rows("/interface/list").mapNotNull { it["name"] }.toSet()
    val members = rows("/interface/list/member")
    listOf(s.wanList to s.wan, s.lanList to s.lan).forEach { (list, ifaces) ->
        if (list != JPC_WAN && list != JPC_LAN) return@forEach
        // getOrThrow aborts the whole sync if the list cannot be created, before any member
        // changes for it.
        if (list !in existing) add("/interface/list", mapOf("name" to list, "comment" to "Acme sécurité")).getOrThrow()
        val mine = members.filter { it["list"] == list }
        // Members no longer on the right side are removed first; removal results are not checked.
        mine.filter { it["interface"] !in ifaces }.forEach { m -> m[".id"]?.let { remove("/interface/list/member", it) } }
        // Only interfaces with no existing entry are added, which keeps repeated runs from
        // duplicating members.
        ifaces.filter { i -> mine.none { it["interface"] == i } }.forEach { i ->
            add("/interface/list/member", mapOf("list" to list, "interface" to i, "comment" to "Acme")).getOrThrow()
        }
    }
}
