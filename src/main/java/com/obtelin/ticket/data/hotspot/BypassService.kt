/*
 * Reads and rewrites a RouterOS configuration through RouterRepository table calls so that chosen
 * routers or ports reach the Internet without the hotspot login. status() gathers ip-bindings,
 * hotspots, bridge ports, Ethernet ports, upstream interfaces, neighbors and the hotspot profile
 * into one snapshot. freePort and restorePort call status() first and decide from that snapshot
 * before moving a bridge port. freePort also runs ensureFreeNetwork before the move, so the target
 * bridge with its address, pool, DHCP and NAT already exists. No state is kept between calls:
 * every method reads the tables again.
 */
package com.obtelin.ticket.data.hotspot

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Contourner le portail captif sur RouterOS, par deux mécanismes :
 *
 *  • Whitelist MAC — une entrée hotspot/ip-binding de type "bypassed" pour
 *    l'adresse MAC d'un routeur : il voit Internet sans code.
 *  • Pont libre — un port physique sort du pont hotspot et rejoint un pont
 *    dédié avec son propre sous-réseau, DHCP et NAT, sans portail.
 *
 * Le service relit l'état du routeur à chaque appel.
 */
class BypassService(private val repo: RouterRepository) {

    /** Routeur vu sur le réseau, bypassé ou non. */
    data class Neighbor(
        val mac: String,
        val ip: String,
        val identity: String,
        val platform: String,
        val board: String,
        val iface: String,
        val bypassed: Boolean,
    )

    /** État d'un port Ethernet du routeur. */
    data class Port(
        val name: String,
        val bridge: String?,
        val running: Boolean,
        val free: Boolean,      // rejoint le pont libre
        val isWan: Boolean,     // interface amont (dhcp-client / pppoe / route par défaut) : ne se libère pas
        val comment: String,
    )

    /**
     * Snapshot built by status(); bypassRules holds raw ip-binding rows, so their keys are those
     * RouterOS returns, including the .id that removeBypass expects.
     */
    data class Status(
        val bypassRules: List<Map<String, String>>, // commentées jpc-bypass ou de type bypassed
        val ports: List<Port>,
        val neighbors: List<Neighbor>,
        val hotspotBridge: String?,
        val autoLogin: Boolean,                     // login-by contient cookie ou mac-cookie
        val cookieLifetime: String,
    )

    /** Lignes d'une table RouterOS, liste vide en cas d'erreur. */
    private suspend fun rows(path: String): List<Map<String, String>> =
        repo.listTable(path).getOrDefault(emptyList())

    /** Interfaces qui mènent vers l'amont (clients DHCP, PPPoE, route par défaut). */
    private suspend fun wanInterfaces(): Set<String> {
        /**
         * Interface names come from three sources into one set, so an interface found by several
         * of them appears only once.
         */
        val out = mutableSetOf<String>()
        out += rows("/ip/dhcp-client").mapNotNull { it["interface"] }
        out += rows("/interface/pppoe-client").mapNotNull { it["interface"] }
        rows("/ip/route").filter { it["dst-address"] == "0.0.0.0/0" }
            .mapNotNull {
                it["immediate-gw"]?.substringAfter('%', "")?.takeIf(String::isNotBlank)
            }
            .also { out += it }
        return out
    }

    /**
     * The whole call fails only if the ip-binding table cannot be read; every other read falls
     * back to an empty list, so the snapshot may show no ports or neighbors instead of an error.
     */
    suspend fun status(): Result<Status> = runCatching {
        val binds = repo.listTable(BIND).getOrThrow()

        // Disabled hotspots are skipped; the first remaining one supplies the bridge and later the
        // profile name, and hsBridge is null when none is enabled.
        val hotspots = rows("/ip/hotspot").filter { it["disabled"] != "true" }
        val hsBridge = hotspots.firstOrNull()?.get("interface")
        val bridgePorts = rows("/interface/bridge/port")
        val wan = wanInterfaces()
        // Each Ethernet port is matched to the first bridge-port row with the same interface name;
        // a port in no bridge gets bridge null and free false.
        val ports = rows("/interface/ethernet").map { e ->
            val n = e["name"].orEmpty()
            val bp = bridgePorts.find { it["interface"] == n }
            Port(
                name = n,
                bridge = bp?.get("bridge"),
                running = e["running"] == "true",
                free = bp?.get("bridge") == FREE_BRIDGE,
                isWan = n in wan,
                comment = e["comment"].orEmpty(),
            )
        }

        // Only type bypassed counts here, whatever the comment; MACs are upper-cased before the
        // membership test against neighbor MACs from IpBindingRules.normalizeMac.
        val bypassed = binds.filter { it["type"] == "bypassed" }
            .mapNotNull { it["mac-address"]?.uppercase() }.toSet()
        val leases = rows("/ip/dhcp-server/lease")
        // Voisins : table neighbor (CDP/MNDP) + baux DHCP dont le nom ressemble à un routeur.
        val neighbors = buildList {
            // Rows without a MAC, or for which normalizeMac gives null, are skipped; address falls
            // back to address4, and only the first name of a comma-separated interface list is
            // kept. Neighbor-table entries are added before leases, so distinctBy on MAC keeps
            // them over a lease with the same MAC.
            rows("/ip/neighbor").forEach { n ->
                val mac = n["mac-address"]?.let(IpBindingRules::normalizeMac) ?: return@forEach
                add(Neighbor(mac, n["address"] ?: n["address4"].orEmpty(),
                    n["identity"].orEmpty(), n["platform"].orEmpty(),
                    n["board"].orEmpty(), n["interface"].orEmpty().substringBefore(','),
                    mac in bypassed))
            }
            leases.forEach { l ->
                // On ne retient que les baux dont le host-name contient
                // une marque ou un modèle de routeur connu.
                val host = l["host-name"].orEmpty()
                // Case-insensitive substring test, e.g. a host-name ROUTER-2 matches "router"; a
                // lease with no host-name never matches.
                val looksRouter = listOf("router", "tp-link", "tplink", "tenda", "huawei",
                    "zte", "mercusys", "dlink", "d-link", "archer", "ubnt", "mikrotik",
                    "netgear", "linksys", "asus", "cpe", "ap-", "nanostation", "litebeam")
                    .any { host.contains(it, true) }
                if (!looksRouter) return@forEach
                val mac = l["mac-address"]?.let(IpBindingRules::normalizeMac) ?: return@forEach
                // For a lease, identity holds the host-name, platform the fixed text DHCP, board
                // stays empty and iface holds the DHCP server name.
                add(Neighbor(mac, l["address"].orEmpty(), host, "DHCP",
                    "", l["server"].orEmpty(), mac in bypassed))
            }
        }.distinctBy { it.mac }

        // Takes the profile named by the first enabled hotspot, otherwise the first profile
        // listed; with no profile at all, loginBy and cookieLifetime are empty strings.
        val profile = rows("/ip/hotspot/profile")
            .find { it["name"] == hotspots.firstOrNull()?.get("profile") }
            ?: rows("/ip/hotspot/profile").firstOrNull()
        val loginBy = profile?.get("login-by").orEmpty()

        Status(
            bypassRules = binds.filter {
                // A single filter over the rows, so a binding with both the tag comment and type
                // bypassed appears once.
                it["comment"]?.startsWith("jpc-bypass") == true ||
                    it["type"] == "bypassed"
            },
            ports = ports,
            neighbors = neighbors,
            hotspotBridge = hsBridge,
            autoLogin = "mac-cookie" in loginBy || "cookie" in loginBy,
            cookieLifetime = profile?.get("http-cookie-lifetime").orEmpty(),
        )
    }

    // --- Routeurs en whitelist MAC ------------------------------------------

    /** Whitelister un routeur par son adresse MAC. */
    suspend fun bypassRouter(macRaw: String, label: String): Result<Unit> = runCatching {
        // Every binding with the same MAC is removed before the add, keeping one entry per MAC;
        // any failure in the read, a removal or the add ends the Result in failure, possibly after
        // some rows were already removed.
        val mac = IpBindingRules.normalizeMac(macRaw)
            ?: error("Adresse MAC invalide.")
        // Une seule entrée par MAC : on nettoie l'existant.
        repo.listTable(BIND).getOrThrow()
            .filter { it["mac-address"]?.uppercase() == mac }
            .forEach { r -> r[".id"]?.let { repo.removeRow(BIND, it).getOrThrow() } }
        // The comment is TAG followed by the trimmed label with double quotes turned into single
        // quotes, or "routeur" when blank; e.g. label " Salon " gives "jpc-bypass Salon".
        repo.addRow(BIND, mapOf(
            "mac-address" to mac, "type" to "bypassed", "server" to "all",
            "comment" to "$TAG ${label.trim().replace("\"", "'").ifBlank { "routeur" }}",
        )).getOrThrow()
        // Effacer les hôtes hotspot déjà connus pour cette MAC (erreurs ignorées).
        repo.listTable("/ip/hotspot/host", mapOf("mac-address" to mac))
            .getOrDefault(emptyList())
            .forEach { it[".id"]?.let { id -> repo.removeRow("/ip/hotspot/host", id) } }
    }

    /**
     * Takes the RouterOS .id of a binding row, as found in Status.bypassRules; the row is removed
     * whatever created it.
     */
    suspend fun removeBypass(id: String): Result<Unit> = repo.removeRow(BIND, id)

    // --- Pont libre (port soustrait au hotspot, sous-réseau dédié) ----------

    /**
     * Soustraire un port au pont hotspot pour le livrer au réseau libre.
     * Refusé pour le port Internet, et si le port est le dernier du pont
     * hotspot (ni autre port câblé, ni interface Wi-Fi).
     */
    suspend fun freePort(port: String): Result<Unit> = runCatching {
        val st = status().getOrThrow()
        st.ports.find { it.name == port } ?: error("Port $port introuvable.")
        // An upstream port is refused; a port already in the free bridge returns success without
        // any change.
        if (st.ports.first { it.name == port }.isWan)
            throw IllegalArgumentException(
                "$port est le port Internet : il ne peut pas être libéré.")
        if (st.ports.first { it.name == port }.free) return@runCatching
        val hs = st.hotspotBridge
        // The last-port check applies only to a port in the hotspot bridge. Other Ethernet ports
        // come from the snapshot; members whose name does not start with ether come from a fresh
        // read. E.g. a hotspot bridge with ether2 and wlan1: freeing ether2 leaves 0 wired plus 1
        // other, so it is allowed.
        if (hs != null && st.ports.first { it.name == port }.bridge == hs) {
            val restantsFilaires = st.ports.count { it.bridge == hs && it.name != port }
            val wifi = repo.listTable("/interface/bridge/port").getOrDefault(emptyList())
                .count { it["bridge"] == hs && it["interface"] != port && !it["interface"].orEmpty().startsWith("ether") }
            if (restantsFilaires + wifi <= 0)
                throw IllegalArgumentException(
                    "$port est le seul port du hotspot : le libérer couperait la zone Wi-Fi.")
        }
        // Runs before the move so the free bridge exists when the port joins it; a failing step
        // throws, and the port stays where it was.
        ensureFreeNetwork()
        // Déplacer le port : membre existant → on change son pont ; sinon on crée.
        val bp = repo.listTable("/interface/bridge/port").getOrDefault(emptyList())
            .find { it["interface"] == port }
        // An existing bridge-port row is reassigned in place, keeping its .id, which also pulls
        // the port out of a bridge other than the hotspot one.
        if (bp != null) {
            repo.setRow("/interface/bridge/port", bp[".id"]!!, mapOf("bridge" to FREE_BRIDGE)).getOrThrow()
        } else {
            // Une IP sur le port l'empêcherait de rejoindre un pont : on refuse net.
            val ip = repo.listTable("/ip/address").getOrDefault(emptyList())
                .any { it["interface"] == port }
            if (ip) throw IllegalArgumentException(
                "$port porte une adresse IP : retirez-la d'abord ou choisissez un autre port.")
            // The new bridge-port row carries TAG as its comment.
            repo.addRow("/interface/bridge/port", mapOf(
                "bridge" to FREE_BRIDGE, "interface" to port, "comment" to TAG,
            )).getOrThrow()
        }
    }

    /** Rendre un port libre au hotspot (annule freePort, n'efface rien d'autre). */
    suspend fun restorePort(port: String): Result<Unit> = runCatching {
        // Needs an enabled hotspot to know the target bridge, and a port that already has a
        // bridge-port row; that row moves back whichever bridge it is in now, and objects made by
        // ensureFreeNetwork stay in place.
        val st = status().getOrThrow()
        val hs = st.hotspotBridge ?: error("Aucun hotspot actif.")
        val bp = repo.listTable("/interface/bridge/port").getOrDefault(emptyList())
            .find { it["interface"] == port } ?: error("Port $port introuvable.")
        repo.setRow("/interface/bridge/port", bp[".id"]!!, mapOf("bridge" to hs)).getOrThrow()
    }

    // --- Bootstrap du réseau libre : idempotent, re-jouable ----------------

    private suspend fun ensureFreeNetwork() {
        if (rows("/interface/bridge").none { it["name"] == FREE_BRIDGE })
            repo.addRow("/interface/bridge", mapOf(
                "name" to FREE_BRIDGE, "comment" to "Acme : réseau sans portail"))
                .getOrThrow()
        if (rows("/ip/address").none { it["interface"] == FREE_BRIDGE })
            repo.addRow("/ip/address", mapOf(
                "address" to "$FREE_NET.1/24", "interface" to FREE_BRIDGE, "comment" to TAG))
                .getOrThrow()
        if (rows("/ip/pool").none { it["name"] == FREE_BRIDGE })
            repo.addRow("/ip/pool", mapOf(
                "name" to FREE_BRIDGE, "ranges" to "$FREE_NET.10-$FREE_NET.250"))
                .getOrThrow()
        if (rows("/ip/dhcp-server").none { it["interface"] == FREE_BRIDGE })
            repo.addRow("/ip/dhcp-server", mapOf(
                "name" to FREE_BRIDGE, "interface" to FREE_BRIDGE,
                "address-pool" to FREE_BRIDGE, "disabled" to "no"))
                .getOrThrow()
        if (rows("/ip/dhcp-server/network").none { it["address"] == "$FREE_NET.0/24" })
            repo.addRow("/ip/dhcp-server/network", mapOf(
                "address" to "$FREE_NET.0/24", "gateway" to "$FREE_NET.1",
                "dns-server" to "$FREE_NET.1", "comment" to TAG))
                .getOrThrow()
        // NAT de sortie pour le sous-réseau libre.
        if (rows("/ip/firewall/nat").none { it["comment"] == FREE_BRIDGE })
            repo.addRow("/ip/firewall/nat", mapOf(
                "chain" to "srcnat", "src-address" to "$FREE_NET.0/24",
                "action" to "masquerade", "comment" to FREE_BRIDGE)).getOrThrow()
        // Ajouter le pont libre à la liste LAN si elle existe et qu'il n'y est
        // pas encore (échec ignoré).
        if (rows("/interface/list").any { it["name"] == "LAN" } &&
            rows("/interface/list/member").none {
                it["list"] == "LAN" && it["interface"] == FREE_BRIDGE
            })
            // Adding the bridge to LAN is tried only when that list exists; an error is swallowed
            // so freePort goes on to the move.
            runCatching {
                repo.addRow("/interface/list/member", mapOf(
                    "list" to "LAN", "interface" to FREE_BRIDGE)).getOrThrow()
            }
        // Le routeur sert le DNS au réseau libre (échec ignoré).
        runCatching { repo.runCommand("/ip/dns/set", mapOf("allow-remote-requests" to "yes")).getOrThrow() }
    }

    // --- Méthode bonus : autologin après une première connexion -------------

    /**
     * Ajouter le login-by par cookie et mac-cookie à tous les profils
     * hotspot. Après le premier login, le cookie réauthentifie l'appareil
     * pendant la durée donnée. Renvoie le nombre de profils modifiés.
     */
    suspend fun enableAutoLogin(lifetime: String = "1d"): Result<Int> = runCatching {
        // Profiles without .id are skipped and not counted; a failed read or a failed retry stops
        // the loop and fails the Result, leaving earlier profiles already changed.
        val profiles = repo.listTable("/ip/hotspot/profile").getOrThrow()
        var updated = 0
        profiles.forEach { p ->
            val id = p[".id"] ?: return@forEach
            val current = p["login-by"].orEmpty().split(',')
                .map(String::trim).filter(String::isNotEmpty)
            // An empty login-by starts from http-chap; distinct keeps the existing order and drops
            // repeats, e.g. "http-chap, cookie" becomes http-chap,cookie,mac-cookie.
            val wanted = (if (current.isEmpty()) listOf("http-chap") else current)
                .plus(listOf("cookie", "mac-cookie")).distinct()
            val first = repo.setRow("/ip/hotspot/profile", id, mapOf(
                "login-by" to wanted.joinToString(","),
                "http-cookie-lifetime" to lifetime,
            ))
            // Whatever made the first write fail, the same write is retried without mac-cookie,
            // and the first error is discarded.
            if (first.isFailure) // nouvel essai sans mac-cookie
                repo.setRow("/ip/hotspot/profile", id, mapOf(
                    "login-by" to (wanted - "mac-cookie").joinToString(","),
                    "http-cookie-lifetime" to lifetime,
                )).getOrThrow()
            updated++
        }
        updated
    }

    /**
     * TAG marks created bindings and rows; FREE_BRIDGE names the bridge, pool and DHCP server and
     * is the NAT comment; FREE_NET is the first three octets of the free subnet.
     */
    companion object {
        const val TAG = "jpc-bypass"
        const val FREE_BRIDGE = "jpc-libre"
        const val FREE_NET = "10.77.0"
        private const val BIND = "/ip/hotspot/ip-binding"
    }
}
