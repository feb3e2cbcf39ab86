/*
 * Shell commands of remote access and router files, all on the active router: remote-access
 * activation through the VPS (remote activate, progress lines printed as they come), the local
 * remote config (remote config / remove); router files, commands, portal files, config import and
 * device tunnels over SSH/SFTP (file …, ssh …), on the router's SSH port unless `port=` is given;
 * protocol probes, credentials update and identity confirmation (router probe / credentials /
 * confirm).
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.DeployPortalFileStep
import com.obtelin.ticket.data.repository.DeviceTunnelOpening
import com.obtelin.ticket.data.repository.ImportConfigStep
import com.obtelin.ticket.data.repository.LocalProvisioningSession
import com.obtelin.ticket.data.repository.RouterIdentityConfirmation
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.probeProtocolsPublicStatus
import com.obtelin.ticket.data.repository.probeProtocolsStatus
import com.obtelin.ticket.data.repository.readRouterFileBytes
import com.obtelin.ticket.data.repository.sshRunCommand
import com.obtelin.ticket.data.repository.updateRouterCredentialsIsolated
import com.obtelin.ticket.data.repository.writeRouterFileBytes
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.RouterProtocol
import org.koin.core.Koin
import java.io.File

/** The text of `text=`, else of the local file `from=`. */
private fun content(a: Args): String = a.opt("text") ?: File(a.req("from")).readText()

/**
 * Turns a router identity into the four-key map that `router credentials` and `router confirm`
 * print, so both commands show identity, board, version and serial under the same keys.
 */
private fun identity(id: RouterIdentity) =
    mapOf("identity" to id.identity, "board" to id.boardName, "version" to id.version, "serial" to id.serialNumber)

/**
 * The repository is fetched from Koin as soon as the list is built, not on first use. The helpers
 * below give each command the router that is active when it runs.
 */
fun remoteCommands(koin: Koin): List<Command> {
    val repo = koin.get<RouterRepository>()
    // Reads the active router again on each call, so a command always works on the router that is
    // active at that moment, not the one active when the list was built.
    fun router(): RouterConfig = repo.requireActiveRouter()
    /** [block] with the active router, its SSH host and its SSH port (`port=` when given). */
    suspend fun <T> ssh(a: Args, block: suspend (RouterConfig, String, Int) -> T): T =
        router().let { block(it, it.serviceHost(), a.int("port", it.sshPortEff())) }
    // Opens a local provisioning session for the `remote config` and `remote remove` commands. It
    // always disconnects the session's client in `finally`, including when the block throws, so a
    // failed detection or removal does not leave the connection open.
    suspend fun <T> local(block: suspend (LocalProvisioningSession) -> T): T {
        val session = repo.openProvisioningSession()
        return try { block(session) } finally { session.client.disconnect() }
    }
    // Commands are built in three groups: VPS activation and the local remote config, then
    // SSH/SFTP work on router files, then protocol probes and identity.
    return listOf(
        // G1 remote access activation
        Command("remote", "activate", "installs remote access through the VPS (vpsApiBaseUrl) and verifies it, printing the progress") {
            // The callback prints each progress event as stage, state and detail while activation
            // is still running, so the user sees progress before `outcome` is returned.
            val outcome = repo.activateRemoteAccess { println("${it.stage} ${it.state}: ${it.detail}") }
            // The result is the outcome name, plus the activation notice only when the notice's
            // first component equals the active router's id. `listOfNotNull` drops the notice when
            // it is absent or belongs to another router.
            listOfNotNull(outcome.name, repo._activationNotice.value?.takeIf { it.first == router().id }?.second)
        },
        Command("remote", "config", "the remote-access config found on the router") {
            // Detection runs inside a local session, and only three fields of the detected config
            // are reported.
            local { repo.detectRemoteConfig(it) }.let { mapOf("present" to it.present, "wireguard" to it.wgInterface, "objects" to it.objectCount) }
        },
        Command("remote", "remove", "removes the remote-access config from the router") {
            "${local { repo.removeRemoteConfig(it) }} removed"
        },
        // G2 router files over SSH/SFTP
        Command("file", "read", "name= [out=<local file>] [port=]  a router file, printed or saved to out") { a ->
            val bytes = ssh(a) { r, host, port -> readRouterFileBytes(r, RouterFile("", a.req("name"), "file", 0, ""), host, port) }
            // With `out=`, the raw bytes go to that local file unchanged and only a size line is
            // returned, for example "512 bytes → x.bin". Without it, the bytes are decoded as
            // UTF-8 text and printed.
            a.opt("out")?.let { File(it).writeBytes(bytes); "${bytes.size} bytes → $it" } ?: bytes.decodeToString()
        },
        Command("file", "write", "name= text=|from=<local file> [port=]  writes a router file") { a ->
            ssh(a) { r, host, port -> writeRouterFileBytes(r, a.req("name"), content(a).encodeToByteArray(), host, port) }
        },
        Command("file", "deploy", "name=<hotspot/login.html> text=|from=<local file> [port=]  deploys a captive-portal file") { a ->
            ssh(a) { r, host, port -> DeployPortalFileStep(r, a.req("name"), content(a))(host, port) }
        },
        Command("file", "import", "text=|from=<local .rsc> [port=]  imports a config script on the router") { a ->
            ssh(a) { r, host, port -> ImportConfigStep(r, content(a))(host, port) }
        },
        Command("ssh", "run", "command=<console line> [port=]  runs a command on the router") { a ->
            ssh(a) { r, host, port -> sshRunCommand(r, a.req("command"), host, port) }
        },
        Command("ssh", "tunnel", "ip=<device> ports=80,443 [port=]  local ports forwarded through the router to a LAN device") { a ->
            val ip = a.req("ip")
            // This map is passed into the tunnel opening and read back after it returns. Its
            // entries are read as device port to local port, and `LinkedHashMap` keeps them in
            // insertion order for the printed lines.
            val opened = LinkedHashMap<Int, Int>()
            // Each entry of `ports=` goes through `toInt`, so a value such as "http" throws
            // `NumberFormatException` before any tunnel is opened.
            ssh(a) { r, host, port -> DeviceTunnelOpening(a.list("ports").map(String::toInt), repo, r, ip, opened)(host, port) }
            opened.map { (remote, local) -> "$ip:$remote → 127.0.0.1:$local" }
        },
        // G3 reachability and identity
        Command("router", "probe", "[public=true]  reachability of API, SSH, Winbox and WebFig (public: remote endpoints only)") { a ->
            val r = router()
            // One probe per `RouterProtocol` entry, in declaration order, each giving one output
            // line. `public=true` switches every probe to the public variant.
            RouterProtocol.entries.map { p ->
                val s = if (a.bool("public", false)) repo.probeProtocolsPublicStatus(p, r) else repo.probeProtocolsStatus(p, r)
                "${s.protocol} ${s.host}:${s.port} ${if (s.reachable) "reachable" else "unreachable"}"
            }
        },
        Command("router", "credentials", "user= password=  tests new credentials, then saves them on the active router") { a ->
            repo.updateRouterCredentialsIsolated(router().copy(username = a.req("user"), password = a.req("password"))).map(::identity)
        },
        Command("router", "confirm", "the identity the active router gives on a fresh connection") {
            // A null result from the fresh-connection confirmation becomes an error carrying that
            // message. Otherwise the identity is mapped the same way as in `router credentials`.
            RouterIdentityConfirmation(router())()?.let(::identity) ?: error("Identité non confirmée")
        },
    )
}
