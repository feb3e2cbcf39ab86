/*
 * Shell commands of the routers and their transport: the router registry, the connection test,
 * discovery on the LAN, and the administration of the active router through the MikrotikClient
 * as SmartMikrotikClient routes it (binary API, falling back to REST).
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.LanWatch
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouterScanner
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.RouterConfig
import org.koin.core.Koin
import java.util.UUID

private fun row(r: Map<String, String>) = r.entries.joinToString(" ") { "${it.key}=${it.value}" }

/**
 * The four dependencies are lazy, so each is resolved from Koin only when a command first touches
 * it. Listing or registering commands therefore never builds the scanner or the cloud session.
 */
fun routerCommands(koin: Koin): List<Command> {
    val repo by lazy { koin.get<RouterRepository>() }
    val scanner by lazy { koin.get<RouterScanner>() }
    val prefs by lazy { koin.get<AppPreferences>() }
    val session by lazy { koin.get<CloudSession>() }

    /** Runs [block] on the client once it points at the active router. */
    suspend fun <T> active(block: suspend MikrotikClient.() -> Result<T>): Result<T> {
        // The repository must connect before its client is used. Without this step, the block
        // would run on a client that may still point at a previous router or at none.
        repo.ensureConnected()
        // Failures stay inside the returned `Result` instead of being thrown here. Commands that
        // return it directly leave the handling to the shell, while `router test` and `table
        // print` call `getOrThrow`.
        return repo.client.block()
    }

    // Commands come in four groups: registry, connection test, LAN discovery, and administration
    // of the active router through `active`.
    return listOf(
        // B1 registry
        Command("router", "add", "name= host= user= password= [port=8728|8729] [tls=false] [webPort=0] [sshPort=22] [id=]  saves a router (the first one becomes active), within the subscription's router cap") { a ->
            val tls = a.bool("tls", false)
            // Without `port=`, the port follows `tls`: 8729 when tls=true, 8728 otherwise. The id
            // is a random UUID unless `id=` is given, the web port defaults to 0 and the SSH port
            // to 22.
            val router = RouterConfig(
                id = a.opt("id") ?: UUID.randomUUID().toString(), name = a.req("name"), host = a.req("host"),
                port = a.int("port", if (tls) 8729 else 8728), username = a.req("user"), password = a.req("password"),
                useTls = tls, webPort = a.int("webPort", 0), sshPort = a.int("sshPort", 22),
            )
            // The saved list is read before saving, so its size is the count without the new
            // router.
            val saved = repo.listRouters()
            // Saving over an existing id is always allowed, as an update. A new id needs
            // `canAddRouter` to accept the current count; for example, with 2 routers saved, a new
            // id asks `canAddRouter(2)`, and a refusal fails with the message.
            check(saved.any { it.id == router.id } || session.canAddRouter(saved.size)) { "Abonnement requis pour ajouter un routeur." }
            // The router is saved only after the subscription check has passed. The command then
            // returns its id, including a generated one.
            repo.saveRouter(router)
            router.id
        },
        Command("router", "list", "the saved routers, * marks the active one") {
            // Routers are printed one per line, with `*` marking the active router and a blank in
            // that place for the others.
            repo.listRouters().map {
                "${if (it.isActive) "*" else " "} ${it.id}  ${it.name}  ${it.host}:${it.port}  web=${it.effectiveWebPort()}  user=${it.username}  tls=${it.useTls}"
            }
        },
        Command("router", "use", "id=  makes a saved router the active one") { a ->
            check(repo.isUnlocked(a.req("id"))) { "Abonnement requis pour utiliser ce routeur." }
            // The id is made active only after `isUnlocked` has accepted it; otherwise `check`
            // throws first.
            repo.setActive(a.req("id"))
        },
        // B2 connection test
        Command("router", "test", "identity, board and version of the active router, and the transport that answered") {
            // The transport answer is unwrapped here, so a failed test surfaces as an exception
            // instead of a result.
            val id = active { testConnection() }.getOrThrow()
            // The transport is read from preferences under "rt_transport_" plus the active
            // router's id. It is null when no router is active.
            mapOf(
                "identity" to id.identity, "board" to id.boardName, "version" to id.version,
                "transport" to repo.getActiveRouter()?.let { prefs.routeHint("rt_transport_${it.id}") },
            )
        },
        // B3 discovery
        Command("router", "discover", "[timeout=4000]  routers found by MNDP and on the gateways (settings mndpTarget, mndpPort, scanPrefix)") { a ->
            scanner.discover(a.int("timeout", 4000))
        },
        Command("router", "scan", "[prefix=] [timeout=300]  hosts of a /24 with a management port open (default: the first discovery prefix)") { a ->
            scanner.scan(a.opt("prefix") ?: scanner.subnetPrefixes().first(), a.int("timeout", 300))
        },
        Command("router", "newcomers", "[timeout=4000]  discovered routers not saved yet nor ignored") { a ->
            LanWatch.newcomers(scanner.discover(a.int("timeout", 4000)), repo.listRouters(), prefs.ignoredLanRouters)
        },
        // B4 administration of the active router
        Command("router", "resource", "system resource of the active router") { active { systemResource() } },
        Command("router", "interfaces", "interfaces of the active router") { active { listInterfaces() } },
        Command("router", "identity", "name=  sets the router's identity") { a -> active { setIdentity(a.req("name")) } },
        Command("router", "clock", "timezone= ntp=  sets the time zone and the NTP servers") { a ->
            active { setClock(a.req("timezone"), a.req("ntp")) }
        },
        Command("router", "backup", "name=  saves a backup of the configuration on the router") { a -> repo.backupConfig(a.req("name")) },
        Command("router", "reboot", "reboots the active router") { active { reboot() } },
        Command("router", "ping", "address= [count=4]  replies received by a ping from the router") { a ->
            active { ping(a.req("address"), a.int("count", 4)) }
        },
        Command("router", "pingstats", "address= [count=4]  ping statistics from the router") { a ->
            active { pingStats(a.req("address"), a.int("count", 4)) }
        },
        Command("service", "list", "IP services of the active router") { active { listServices() } },
        Command("service", "enable", "id=  enables an IP service") { a -> active { setServiceEnabled(a.req("id"), true) } },
        Command("service", "disable", "id=  disables an IP service") { a -> active { setServiceEnabled(a.req("id"), false) } },
        Command("hotspot", "active", "active hotspot sessions") { active { activeUsers() } },
        Command("hotspot", "kick", "id=  ends an active hotspot session") { a -> active { removeActiveUser(a.req("id")) } },
        Command("hotspot", "users", "hotspot users") { active { hotspotUsers() } },
        Command("hotspot", "disable", "id=  disables a hotspot user") { a -> active { setUserDisabled(a.req("id"), true) } },
        Command("hotspot", "enable", "id=  enables a hotspot user") { a -> active { setUserDisabled(a.req("id"), false) } },
        Command("hotspot", "remove", "id=  removes a hotspot user") { a -> active { removeUser(a.req("id")) } },
        Command("profile", "list", "hotspot user profiles") { active { listUserProfiles() } },
        Command("profile", "save", "name= [id=] [rateLimit=] [sharedUsers=1] [sessionTimeout=]  adds (no id) or updates a user profile") { a ->
            val profile = HotspotUserProfile(
                id = a.opt("id").orEmpty(), name = a.req("name"), rateLimit = a.opt("rateLimit").orEmpty(),
                sharedUsers = a.opt("sharedUsers") ?: "1", sessionTimeout = a.opt("sessionTimeout").orEmpty(),
            )
            // Without `id=`, the profile goes out with an empty id, which the description treats
            // as adding a new profile. `sharedUsers` falls back to "1" and the other optional
            // fields to empty strings.
            active { saveUserProfile(profile) }
        },
        Command("profile", "delete", "id=  removes a user profile") { a -> active { deleteUserProfile(a.req("id")) } },
        Command("table", "print", "path= [field=value …]  rows of a RouterOS menu (e.g. /ip/pool) matching the filters") { a ->
            active { listTable(a.req("path"), a.all - "path") }.getOrThrow().map(::row)
        },
    )
}
