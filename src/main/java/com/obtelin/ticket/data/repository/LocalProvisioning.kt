/*
 * Helpers for provisioning remote access on a MikroTik router over its API. They read and change
 * RouterOS tables through MikrotikClient, check the device mode and the account's group policy
 * before enrolment, derive LAN and VPN probe targets from a RouterConfig, and turn failures into
 * French operator messages. The helpers that change the router take a validateSite callback and
 * call it before each read or write, so work stops as soon as it throws. List results are
 * unwrapped with getOrThrow, and CancellationException is rethrown rather than turned into a
 * message.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.VpsAuthException
import com.obtelin.ticket.data.cloud.VpsHttpException
import com.obtelin.ticket.data.cloud.VpsUnreachableException
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.isVpsOwnServicePort
import java.util.concurrent.CancellationException

// Switches the router to the SSTP fallback: enables the jpc-sstp client and its
// backup route, then disables the WireGuard and OpenVPN routes.
internal suspend fun enableCompatibleSstp(client: MikrotikClient, validateSite: () -> Unit) {
    validateSite()
    val sstp = client.listTable("/interface/sstp-client", mapOf("name" to "jpc-sstp")).getOrThrow()
        .firstOrNull()
        ?.get(".id")
        ?: throw RemoteActivationException("Le client SSTP de repli n’est pas installé.")
    val routes = client.listTable("/ip/route").getOrThrow()
    // singleOrNull gives null both when no route has this comment and when several do, so a
    // duplicated backup route is refused instead of enabling one of them at random.
    val backup = routes.singleOrNull { it["comment"] == "jpc-route-sstp" }
        ?.get(".id")
        ?: throw RemoteActivationException(
            "La route de repli SSTP est absente ou ambiguë. Vérifiez la configuration VPN.",
        )
    // Calling validateSite again between the reads and the first write stops the switch if the
    // active site changed while the tables were being listed.
    validateSite()
    // The SSTP client and its route are enabled before any other route is disabled, so a failure
    // part-way leaves the fallback enabled rather than every obtelin route disabled.
    client.setRow("/interface/sstp-client", sstp, mapOf("disabled" to "no")).getOrThrow()
    validateSite()
    client.setRow("/ip/route", backup, mapOf("disabled" to "no")).getOrThrow()
    // A missing WireGuard or OpenVPN route is not an error, and rows without an .id are skipped.
    routes.filter { it["comment"] in setOf("jpc-route-wg", "jpc-route-ovpn") }.forEach { row ->
        validateSite()
        row[".id"]?.let { client.setRow("/ip/route", it, mapOf("disabled" to "yes")).getOrThrow() }
    }
}

internal suspend fun inspectVpnDeviceCapabilities(client: MikrotikClient): VpnDeviceCapabilities {
    val rows = client.listTable("/system/device-mode")
    rows.onFailure { error ->
        if (error is CancellationException) throw error
        // The error is classified by its lowercased message text, so the known "no such command"
        // wordings of older RouterOS builds all lead to the defaults.
        val message = error.message.orEmpty().lowercase()
        // No device-mode menu on this RouterOS: fall back to the default capabilities.
        if (listOf("no such command", "bad command name", "unknown command").any(message::contains)) {
            return VpnDeviceCapabilities()
        }
        // Any other read failure aborts with a masked detail, because enrolling without knowing
        // the device mode could fail later on the router.
        throw RemoteActivationException(
            "Lecture du mode appareil impossible : ${safeProvisionDetail(error.message.orEmpty())}. " +
                "Aucun nouvel enrôlement lancé.",
        )
    }
    // An empty device-mode table also yields the default capabilities.
    val mode = rows.getOrThrow().firstOrNull() ?: return VpnDeviceCapabilities()
    if (mode["flagged"] in setOf("yes", "true")) {
        // Do not advise editing privileged modes remotely. On a suspicious
        // MikroTik, ask the operator to inspect manually and stop this attempt.
        throw RemoteActivationException(
            "Le MikroTik signale une configuration suspecte (flagged). " +
                "Vérifiez sa configuration localement avant d’activer le VPN ; " +
                "aucune modification automatique du mode n’est effectuée.",
        )
    }
    // Only an explicit "no"/"false" marks the scheduler as unavailable.
    return VpnDeviceCapabilities(automaticFailover = mode["scheduler"] !in setOf("no", "false"))
}

/**
 * Accepts the live identity through acceptsLiveIdentity first. Otherwise it falls back to
 * acceptsEndpointIdentity, but only when the host address cannot point at another router.
 */
internal fun acceptsLocalProbeIdentity(
    router: RouterConfig,
    live: RouterIdentity,
    fleet: List<RouterConfig>,
): Boolean {
    if (router.acceptsLiveIdentity(live, fleet)) return true
    // Hosts are compared trimmed and case-insensitively, and the router itself is excluded by id.
    // A LAN target built by provisioningLanTarget without a strong fingerprint is ambiguous and
    // never reaches the endpoint fallback.
    val sharedTarget = router.ambiguousLan ||
        fleet.any { it.id != router.id && it.host.trim().equals(router.host.trim(), ignoreCase = true) }
    return !sharedTarget && router.acceptsEndpointIdentity(router.host, live)
}

internal fun safeProvisionDetail(message: String): String {
    var safe = message
    // Secret values are replaced whether quoted or bare: `Password: "a b"` becomes
    // `Password=[masqué]`, and `token=xyz;rest` becomes `token=[masqué];rest`. The key keeps its
    // case and the separator becomes "=".
    safe = safe.replace(
        Regex("""(?i)(password|private-key|preshared-key|token)\s*[=:]\s*("[^"]*"|[^\s;]+)"""),
        "$1=[masqué]",
    )
    safe = safe.replace(Regex("""https?://[^\s"]+"""), "[adresse masquée]")
    // Any run of 43 of these characters followed by '=' is replaced, including the tail of a
    // longer run.
    safe = safe.replace(Regex("""[A-Za-z0-9+/]{43}="""), "[clé masquée]")
    // Truncation happens after masking, so a cut can never expose part of a secret that a pattern
    // would have matched.
    return safe.take(350)
}

internal fun RouterConfig.remoteRegistrationKey(): String {
    // Precedence is serial number, then systemId, then the app's own id. Each field is trimmed and
    // tagged with its prefix so keys of different kinds cannot collide.
    val identity = when {
        serialNumber.isNotBlank() -> "serial:${serialNumber.trim()}"
        systemId.isNotBlank() -> "license:${systemId.trim()}"
        else -> "app:$id"
    }
    // Every character outside letters, digits, ':', '.', '_' and '-' becomes '_'. For example,
    // "serial:AB 12/3" gives "serial:AB_12_3", which is then capped at 160 characters.
    return identity.replace(Regex("""[^A-Za-z0-9:._-]"""), "_").take(160)
}

internal fun RouterConfig.provisioningLanTarget(): RouterConfig {
    require(host.isNotBlank()) {
        "Adresse LAN manquante. Renseignez l’adresse locale du routeur."
    }
    // The copy keeps only the LAN host and local credentials: the serial, remote ports and VPN
    // gateway are cleared, so probes reach the router only through the host.
    return copy(
        serialNumber = "",
        remoteApiPort = 0,
        remoteWinboxPort = 0,
        remoteWebPort = 0,
        remoteHost = "",
        useRemote = false,
        ambiguousLan = !hasStrongFingerprint(),
    )
}

internal fun RouterConfig.remoteApiVerificationTarget(): RouterConfig {
    // A missing gateway throws RemoteActivationException, whose message remoteActivationError
    // returns as is. A bad port throws IllegalArgumentException from require, which goes through
    // keyword matching instead.
    val vpn = vpnHost() ?: throw RemoteActivationException("Adresse de passerelle VPN manquante.")
    require(remoteApiPort in 1..65535 && !isVpsOwnServicePort(remoteApiPort)) { "Port API distant invalide." }
    // The LAN host and direct public host are cleared and the remote route forced on, so the check
    // reaches the router only through the VPN gateway and its allotted API port.
    return copy(
        host = "",
        directPublicHost = "",
        remoteHost = vpn,
        useRemote = true,
        serialNumber = "",
        ambiguousLan = false,
    )
}

internal suspend fun inspectLocalRemoteConfig(client: MikrotikClient): RemoteConfigPresence {
    // Interfaces match by one of the known obtelin names, by the exact "obtelin" comment, or by a
    // "obtelin-" comment prefix. objectCount counts only these /interface rows.
    val relevant = client.listTable("/interface").getOrThrow().filter { row ->
        row["name"] in setOf("wg-obtelin", "jpc-wg", "jpc-ovpn", "jpc-sstp") ||
            row["comment"] == "obtelin" ||
            row["comment"].orEmpty().startsWith("obtelin-")
    }
    return RemoteConfigPresence(
        present = relevant.isNotEmpty(),
        wgInterface = relevant.any { it["name"] in setOf("wg-obtelin", "jpc-wg") },
        objectCount = relevant.size,
    )
}

internal suspend fun ensureRemoteProvisioningPermissions(
    client: MikrotikClient,
    username: String,
) {
    val user = client.listTable("/user", mapOf("name" to username)).getOrThrow().firstOrNull()
        ?: throw RemoteActivationException(
            "Le compte RouterOS n’a pas pu être vérifié. Utilisez un compte administrateur pour l’activation initiale.",
        )
    val group = user["group"].orEmpty()
    // If the group is missing or has no policy, the split yields a set holding one empty string,
    // so the check below fails.
    val policy = client.listTable("/user/group", mapOf("name" to group))
        .getOrThrow()
        .firstOrNull()
        ?.get("policy")
        .orEmpty()
        .split(',')
        .map(String::trim)
        .toSet()
    // All five policies must be present; extra policies are ignored.
    val required = setOf("read", "write", "policy", "test", "sensitive")
    if (!policy.containsAll(required)) {
        throw RemoteActivationException(
            "Ce compte ne peut pas installer le VPN et son compte de gestion. " +
                "Utilisez un compte administrateur RouterOS pour cette activation ; " +
                "aucun nouveau routeur cloud n’a été créé.",
        )
    }
}

internal suspend fun removeLocalRemoteConfig(
    client: MikrotikClient,
    tables: List<String>,
    validateSite: () -> Unit,
): Int {
    // Every table is read before anything is removed, so a read failure or a site change during
    // collection leaves the router untouched.
    val targets = buildList {
        tables.forEach { table ->
            readRemoteRows(validateSite, client, table)
                .filter { it["comment"].orEmpty().startsWith("obtelin-") }
                .mapNotNull { it[".id"] }
                .forEach { add(table to it) }
        }
        // The WireGuard interface is matched by its name rather than by comment. A missing
        // WireGuard menu contributes nothing.
        readRemoteRows(validateSite, client, "/interface/wireguard")
            .filter { it["name"] == "wg-obtelin" }
            .mapNotNull { it[".id"] }
            .forEach { add("/interface/wireguard" to it) }
    }
    targets.forEach { (table, id) ->
        validateSite()
        client.removeRow(table, id).getOrThrow()
    }
    // The count equals the rows actually removed, because any failed removal throws before the
    // return.
    return targets.size
}

internal fun remoteActivationError(
    error: Throwable,
    host: String? = null,
    remote: Boolean = false,
): String {
    // Cancellation is never translated and always propagates to the caller.
    if (error is CancellationException) throw error
    if (error is RemoteActivationException) return error.message.orEmpty()
    if (error is VpsAuthException) {
        return "La session ObteLin a expiré. Reconnectez votre compte ObteLin, puis relancez la préparation."
    }
    if (error is VpsUnreachableException) {
        return "Le serveur ObteLin est inaccessible. Vérifiez Internet puis réessayez ; " +
            "aucune nouvelle installation locale n’a été lancée."
    }
    // Messages from the error and up to seven causes are joined, so a keyword anywhere in the
    // chain selects a branch.
    val lower = generateSequence(error) { it.cause }
        .take(8)
        .map { it.message.orEmpty().lowercase() }
        .joinToString(" ")
    val target = if (host.isNullOrBlank()) "" else " ($host)"
    // The first matching branch wins. For example, "permission denied for login" gets the
    // permissions message, because that check comes before the authentication one.
    return when {
        "device-mode" in lower || "not allowed by device" in lower ->
            "RouterOS bloque cette action dans son mode appareil. Vérifiez /system/device-mode " +
                "sur le MikroTik ; l’application ne peut pas lever cette restriction matérielle."
        "syntax error" in lower || "expected end" in lower || "expected command" in lower ->
            "Script refusé par RouterOS : ${safeProvisionDetail(error.cause?.message ?: error.message.orEmpty())}"
        // A VpsHttpException message is used only if no device-mode or syntax keyword came first.
        error is VpsHttpException -> error.message.orEmpty()
        "autre routeur" in lower || "identit" in lower && "refus" in lower ->
            "L’adresse LAN répond, mais l’identité ne correspond pas au site choisi. Vérifiez le routeur sélectionné."
        "not enough permissions" in lower || "permission" in lower || "forbidden" in lower ->
            "Le routeur répond, mais ce compte n’a pas les droits nécessaires. Vérifiez les permissions RouterOS."
        "auth" in lower || "password" in lower || "login" in lower ||
            "identifiant" in lower || "unauthorized" in lower ->
            "La connexion au routeur est refusée. Vérifiez l’utilisateur et le mot de passe enregistrés."
        "no such command" in lower || "unknown command" in lower ->
            "La fonction demandée n’est pas disponible sur ce RouterOS. Vérifiez la version et les services du routeur."
        "bad address" in lower || "dns name" in lower ->
            "Le routeur ne résout pas l’adresse VPN. Vérifiez son accès Internet et ses DNS."
        "site actif" in lower ->
            "Le site actif a changé. Relancez depuis le routeur souhaité."
        // For remote attempts, every unmatched error gets this message, so the refused,
        // unreachable and timeout branches below apply only to local connections.
        remote ->
            "La connexion API distante n’a pas été confirmée$target. Vérifiez Internet sur le routeur, " +
                "le tunnel VPN et le port API attribué. Une installation récente peut encore se terminer : " +
                "testez à nouveau avant de réparer."
        "econnrefused" in lower || "refused" in lower ->
            "Connexion refusée$target. Le service API n’écoute pas sur cette adresse/port : activez " +
                "« api » dans IP > Services (port 8728) et vérifiez l’adresse de gestion."
        "ehostunreach" in lower || "unreachable" in lower ->
            "Hôte injoignable$target. Le téléphone et le routeur ne semblent pas sur le même réseau."
        "connect" in lower || "timeout" in lower || "timed out" in lower || "injoignable" in lower ->
            "Le routeur n’a pas répondu sur son adresse locale$target. Vérifiez que ce téléphone est bien " +
                "connecté au réseau Wi-Fi DE CE ROUTEUR (pas aux données mobiles ni à un autre Wi-Fi), que " +
                "l’adresse locale est correcte, et que le service API (port 8728) est actif sur le routeur."
        else ->
            "L’opération n’a pas été confirmée : ${safeProvisionDetail(error.cause?.message ?: error.message.orEmpty())}. " +
                "Vérifiez le diagnostic avant de réessayer."
    }
}

// Reads a table; a missing WireGuard menu counts as an empty table.
private suspend fun readRemoteRows(
    validateSite: () -> Unit,
    client: MikrotikClient,
    path: String,
): List<Map<String, String>> {
    validateSite()
    val listed = client.listTable(path)
    val failure = listed.exceptionOrNull()
    // Cancellation is rethrown before the message is inspected, so it is never mistaken for an
    // absent menu.
    if (failure is CancellationException) throw failure
    val message = failure?.message.orEmpty().lowercase()
    // Only paths under /interface/wireguard treat an unknown command as an empty table. Any other
    // failure is thrown by getOrThrow.
    val missingWireGuard = path.startsWith("/interface/wireguard") &&
        ("no such command" in message || "bad command name" in message ||
            "unknown command" in message)
    return if (missingWireGuard) emptyList() else listed.getOrThrow()
}
