/*
 * Checks ticket-generation input against a hotspot router and against local format rules, guesses
 * a code format from existing user names, and writes hotspot users. readTicketHotspotCatalog loads
 * the servers and profiles that requireSelection then checks. createAndConfirmHotspotTicket writes
 * a user. If the write fails, it reads the user back with the same field match that
 * confirmHotspotTicket uses, and it throws only when no matching row exists. Timeouts become
 * failures, but other cancellations are always rethrown.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.hotspotTicketFields
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCharMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal const val GENERATION_WINDOW = 20

/**
 * Both reads share one 45-second limit, and a failure in either one propagates through getOrThrow.
 * Profiles with null or blank names are dropped.
 */
internal suspend fun readTicketHotspotCatalog(client: MikrotikClient): TicketHotspotCatalog = withTimeout(45_000) {
    TicketHotspotCatalog(
        servers = client.listHotspotServers().getOrThrow(),
        profiles = client.listHotspotProfiles().getOrThrow().mapNotNull { it.name?.takeIf(String::isNotBlank) }.toSet()
    )
}

internal fun TicketHotspotCatalog.requireSelection(server: String, profile: String) {
    require(profile in profiles) { "Le profil « $profile » n'existe plus sur ce routeur. Actualisez les forfaits ou synchronisez le profil." }
    val valid = servers.filter { !it.disabled && !it.invalid }
    require(valid.isNotEmpty()) { "Aucun serveur hotspot actif. Activez ou configurez le hotspot avant de générer des tickets." }
    // "all" passes whenever at least one enabled, valid server exists.
    require(server == "all" || valid.any { it.name == server }) {
        "Le serveur « $server » est absent, désactivé ou invalide. Actualisez et choisissez un serveur actif."
    }
}

internal fun ticketGenerationInputError(
    count: String, length: String, prefix: String, time: String, data: String, gb: Boolean
): String? = when {
    count.toIntOrNull() !in 1..200 -> "Choisissez 1 à 200 tickets."
    length.toIntOrNull() !in 3..12 -> "Choisissez une longueur de code entre 3 et 12."
    !prefix.matches(Regex("[A-Za-z0-9._-]{0,20}")) -> "Préfixe : 20 caractères maximum, lettres, chiffres, point, tiret ou underscore."
    !isTicketTimeLimitValid(time) -> "Durée invalide : utilisez par exemple 30m, 1h, 1d2h ou 01:30:00."
    // The upper bound keeps the value from overflowing Long once it is multiplied by the unit.
    // With gb, the largest accepted value is 8589934591. A blank value means no limit and is
    // accepted.
    data.isNotBlank() && (data.toLongOrNull() == null || data.toLong() < 0 ||
        data.toLong() > Long.MAX_VALUE / if (gb) 1_073_741_824L else 1_048_576L) -> "Limite de données invalide ou trop élevée."
    else -> null
}

internal fun isTicketTimeLimitValid(value: String): Boolean {
    val cleaned = value.trim()
    // Units must come in w, d, h, m, s order, so "1d2h" matches and "2h1d" does not. The clock
    // form allows up to six hour digits.
    return cleaned.isEmpty() || cleaned == "0" ||
        cleaned.matches(Regex("(?:[0-9]+w)?(?:[0-9]+d)?(?:[0-9]+h)?(?:[0-9]+m)?(?:[0-9]+s)?")) ||
        cleaned.matches(Regex("[0-9]{1,6}:[0-5][0-9]:[0-5][0-9]"))
}

internal fun inferTicketFormat(names: List<String>): TicketFormatHint? {
    val usable = names.filter { it.isNotBlank() && it.length in 3..32 }
    if (usable.size < 5) return null
    // This picks the most frequent length. The map is not empty here because usable holds at least
    // five names.
    val length = usable.groupingBy { it.length }.eachCount().maxByOrNull { it.value }!!.key
    val sameLength = usable.filter { it.length == length }
    var prefix = sameLength.first()
    // The first name is trimmed until every same-length name starts with it. For example, "ab1234"
    // and "ab5678" give "ab", and "x123" and "y456" give "".
    while (sameLength.any { prefix.isNotEmpty() && !it.startsWith(prefix) }) prefix = prefix.dropLast(1)
    // Keep at least 3 characters for the generated part of the code.
    if (length - prefix.length < 3) prefix = prefix.take((length - 3).coerceAtLeast(0))
    val suffixes = sameLength.map { it.removePrefix(prefix) }
    // Modes are tried from the narrowest class to the broadest. Any mix falls through to MIXED.
    val charMode = when {
        suffixes.all { part -> part.all(Char::isDigit) } -> TicketCharMode.NUMBERS
        suffixes.all { part -> part.all { it.isLetter() && it.isLowerCase() } } -> TicketCharMode.LOWER
        suffixes.all { part -> part.all { it.isLetter() && it.isUpperCase() } } -> TicketCharMode.UPPER
        else -> TicketCharMode.MIXED
    }
    // For example, 8-character names with prefix "HS" give a generated length of 6. Names can be
    // up to 32 characters long, so the result is clamped to 3..12.
    return TicketFormatHint((length - prefix.length).coerceIn(3, 12), prefix, charMode, sameLength.size)
}

internal suspend fun confirmHotspotTicket(
    client: MikrotikClient,
    ticket: Ticket,
    profile: String,
    comment: String,
    uptime: String,
    bytes: Long?,
    server: String
): Boolean {
    val actual = try {
        withTimeout(20_000) { client.listTable("/ip/hotspot/user", mapOf("name" to ticket.username)).getOrThrow() }
    } catch (e: TimeoutCancellationException) {
        return false
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        return false
    }
    val expected = hotspotTicketFields(ticket, profile, comment, uptime, bytes, server)
    // A ticket is confirmed when any returned row equals every expected field exactly.
    return actual.any { row -> expected.all { (key, value) -> row[key] == value } }
}

internal suspend fun createAndConfirmHotspotTicket(
    client: MikrotikClient,
    ticket: Ticket,
    profile: String,
    comment: String,
    uptime: String,
    bytes: Long?,
    server: String
) {
    val result = try {
        // A timeout becomes an ordinary failure, so it goes through the read-back check instead of
        // cancelling the caller.
        withTimeout(45_000) { client.createHotspotUser(ticket, profile, comment, uptime, bytes, server) }
    } catch (timeout: TimeoutCancellationException) {
        Result.failure(IllegalStateException("Délai d'écriture dépassé", timeout))
    }
    if (result.isSuccess) return
    val writeError = result.exceptionOrNull()!!
    // A cancellation delivered inside the Result is rethrown, not treated as a write error.
    if (writeError is CancellationException) throw writeError
    // The write may have reached the router despite the error; look for the user before failing.
    val actual = try {
        withTimeout(20_000) { client.listTable("/ip/hotspot/user", mapOf("name" to ticket.username)).getOrThrow() }
    } catch (e: TimeoutCancellationException) {
        emptyList()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        emptyList()
    }
    val expected = hotspotTicketFields(ticket, profile, comment, uptime, bytes, server)
    val verified = actual.any { row -> expected.all { (key, value) -> row[key] == value } }
    // The original write error is passed along as the cause, so callers can see why the write
    // itself failed.
    if (!verified) throw TicketWriteUnconfirmedException(ticket.username, writeError)
}
