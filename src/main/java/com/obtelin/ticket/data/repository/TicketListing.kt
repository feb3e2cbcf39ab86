/*
 * Builds the ticket list for the active router by reading its hotspot user rows, merging each row
 * with the locally stored ticket of the same username, and filtering by the search query. The
 * steps run in a fixed order: resolve the active router, ensure a connection, fetch the rows,
 * check the active router is still the same one, report the set of used usernames for revenue
 * reconciliation, then load local tickets. Router values win for comment and disabled state, while
 * local values win for password, plan, price and dates. Rows with a blank name are dropped
 * everywhere.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.Ticket

internal class TicketListing(
    private val repository: TicketRepository,
    private val query: String,
) {
    suspend operator fun invoke(): Result<List<Ticket>> {
        // With no active router nothing is contacted and a failure is returned instead of an empty
        // list.
        val cfg = repository.routerRepository.getActiveRouter()
            ?: return Result.failure(IllegalStateException("Aucun routeur actif."))
        repository.routerRepository.ensureConnected()

        val fields = listOf("name", "password", "profile", "comment", "disabled", "uptime", "limit-uptime")
        // getOrElse returns from invoke itself, so a failed fetch ends the whole call before any
        // reconciliation happens.
        val rows = repository.client.listTableFields("/ip/hotspot/user", fields = fields).getOrElse {
            return Result.failure(it)
        }
        // The fetch suspends, so the active router can be switched meanwhile; comparing ids
        // prevents rows from one site being merged with another site's local data.
        if (repository.routerRepository.getActiveRouter()?.id != cfg.id) {
            return Result.failure(IllegalStateException("Le site actif a changé."))
        }

        // Un commentaire non vide qui ne commence ni par "vc" ni par "up" marque un ticket utilisé.
        val usedNames = rows
            .filter { !it["name"].isNullOrBlank() }
            .filter { user ->
                val c = (user["comment"] ?: "").trim().lowercase()
                // The comment is trimmed and lowercased first, so "VC-12" and " up" count as
                // unused, "sold 10/2" counts as used, and a blank comment never counts.
                c.isNotEmpty() && !c.startsWith("vc") && !c.startsWith("up")
            }
            .map { it["name"]!! }
            .toSet()
        // This receives only the names that pass the filter above, before the returned list is
        // built.
        repository.routerRepository.reconcileUsageRevenue(cfg.id, usedNames)

        // Données locales indexées par nom d'utilisateur, pour enrichir les entrées du routeur.
        val sqlByName = repository.db.obteLinDatabaseQueries
            .selectTicketsByRouter(cfg.id)
            .executeAsList()
            .map { with(repository) { it.toDomain() } }
            .associateBy { it.username }
        return Result.success(
            rows.filter { !it["name"].isNullOrBlank() }
                .map { row ->
                    val name = row["name"]!!
                    // When the router has a user that is unknown locally, sql is null and every
                    // field below falls back to router data or a default.
                    val sql = sqlByName[name]
                    // Sans mot de passe connu, le nom sert de mot de passe (code voucher).
                    val password = sql?.password
                        ?: row["password"]?.takeIf { it.isNotBlank() }
                        ?: name
                    // A stored credential type always wins. Otherwise a row with no local record
                    // and a blank router password gets password equal to name, so it becomes
                    // VOUCHER_CODE.
                    val credentialType = sql?.credentialType ?: if (password == name) {
                        com.obtelin.ticket.domain.model.TicketCredentialType.VOUCHER_CODE
                    } else {
                        com.obtelin.ticket.domain.model.TicketCredentialType.USER_PASS_DIFF
                    }
                    // The id tries the local id, then the router ".id", then the username, so it
                    // is never null.
                    Ticket(
                        id = sql?.id ?: row[".id"] ?: name,
                        planId = sql?.planId ?: "",
                        planName = sql?.planName ?: row["profile"] ?: "",
                        username = name,
                        password = password,
                        credentialType = credentialType,
                        status = if (row["disabled"] == "true") {
                            // Only the exact string "true" disables; it overrides any stored
                            // status.
                            com.obtelin.ticket.domain.model.TicketStatus.INVALIDATED
                        } else {
                            sql?.status ?: com.obtelin.ticket.domain.model.TicketStatus.ACTIVE
                        },
                        createdAtEpochMs = sql?.createdAtEpochMs ?: 0L,
                        expiresAtEpochMs = sql?.expiresAtEpochMs,
                        price = sql?.price ?: 0.0,
                        routerId = sql?.routerId ?: cfg.id,
                        operatorId = sql?.operatorId,
                        comment = row["comment"] ?: sql?.comment ?: "",
                        sellingPrice = sql?.sellingPrice ?: 0.0,
                        hotspotDns = sql?.hotspotDns ?: "",
                    )
                }
                // Filtre de recherche sur le nom, le forfait ou le commentaire.
                .filter {
                    // A blank query keeps every ticket; otherwise the match is a case-insensitive
                    // substring of username, plan name or comment.
                    query.isBlank() ||
                        it.username.contains(query, ignoreCase = true) ||
                        it.planName.contains(query, ignoreCase = true) ||
                        it.comment.contains(query, ignoreCase = true)
                },
        )
    }
}
