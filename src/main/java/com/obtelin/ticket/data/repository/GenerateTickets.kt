/*
 * Creates a batch of hotspot tickets on one router and stores them locally, returning either the
 * full list or a TicketBatchException that carries the tickets already created. The call validates
 * its inputs, takes the repository's generation mutex without waiting, checks the subscription,
 * reserves monthly quota on the target router, connects a client, and resolves the plan, profile
 * and hotspot DNS name. Tickets are then made in batches of up to 20: each is added to the router
 * and saved locally, with progress reported after every batch. The finally block always
 * disconnects, unlocks the mutex, signals the sync bus when anything was saved, and gives back any
 * quota not used.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCharMode
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.domain.model.TicketStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.datetime.Clock
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random

/**
 * Called with a CoroutineScope; the scope is used only for the ensureActive check before each
 * batch.
 */
internal class GenerateTickets(
    private val count: Int,
    private val pinLength: Int,
    private val prefix: String,
    private val timeLimit: String,
    private val dataLimitBytesOverride: Long?,
    private val repository: TicketRepository,
    private val planId: String,
    private val routerId: String,
    private val hotspotServer: String,
    private val credentialType: TicketCredentialType,
    private val comment: String,
    private val onProgress: suspend (Int, Int) -> Unit,
    private val charMode: TicketCharMode,
    private val operatorId: String,
    private val hotspotDns: String,
) {

    suspend operator fun invoke(scope: CoroutineScope): Result<List<Ticket>> {
        // A non-null message from the shared validator becomes an IllegalArgumentException failure
        // before any lock or network work happens.
        ticketGenerationInputError(
            count.toString(),
            pinLength.toString(),
            prefix,
            timeLimit,
            "",
            false
        )?.let { return Result.failure(IllegalArgumentException(it)) }
        if (dataLimitBytesOverride != null && dataLimitBytesOverride < 0L) {
            return Result.failure(IllegalArgumentException("Limite de données invalide."))
        }

        // tryLock makes a second concurrent call fail at once instead of queueing. Every exit from
        // the try below, including early returns, runs the finally block that unlocks.
        val lockAcquired = repository.generationMutex.tryLock()
        if (!lockAcquired) {
            return Result.failure(IllegalStateException("Un lot est déjà en cours de création."))
        }

        // These are declared outside the try so the finally block can read them; reservedCount and
        // activeRouter stay 0 and null until a full reservation succeeds.
        var client: MikrotikClient? = null
        val tickets = mutableListOf<Ticket>()
        var reservedCount = 0
        var activeRouter: RouterConfig? = null

        return try {
            if (!repository.cloudSession.isPremium) {
                return Result.failure(IllegalStateException("Abonnement requis pour generer des tickets."))
            }

            val targetRouter = repository.routerRepository.getActiveRouter()
                ?.takeIf { it.id == routerId }
                ?: throw IllegalStateException(
                    "Le site actif a changé. Revenez à la génération pour ce routeur."
                )

            val granted = repository.routerRepository.reserveTickets(targetRouter, count)
                .getOrElse { return Result.failure(it) }
            // With a partial grant, such as count 50 and granted 30, all 30 are released and the
            // message names 30. A grant of 0 gives the other message. reservedCount is still 0 at
            // this point, so the finally block releases nothing more.
            if (granted < count) {
                repository.routerRepository.releaseTickets(targetRouter, granted)
                val message = if (granted > 0) {
                    "Il vous reste $granted ticket(s) ce mois-ci avec votre abonnement. " +
                        "Réduisez le nombre ou passez à une formule supérieure."
                } else {
                    "Vous avez utilisé tous les tickets inclus dans votre abonnement ce mois-ci. " +
                        "Passez à une formule supérieure pour continuer."
                }
                return Result.failure(IllegalStateException(message))
            }

            reservedCount = granted
            activeRouter = targetRouter

            // The client is stored before connect so the finally block disconnects it even when
            // connect throws.
            val generationClient = SmartMikrotikClient(RouterOsApiClient(), RouterOsClient())
            client = generationClient
            generationClient.connect(targetRouter.copy())

            val plan = repository.planRepository.resolvePlan(planId)
                ?: return Result.failure(
                    IllegalArgumentException("Forfait introuvable. Actualisez la liste des forfaits.")
                )
            val profile = plan.routerProfileName
                ?: return Result.failure(IllegalStateException("Plan has no router profile"))

            // A blank plan routerId means the plan is not tied to any router.
            if (plan.routerId.isNotBlank() && plan.routerId != routerId) {
                throw IllegalArgumentException(
                    "Ce forfait appartient à un autre routeur."
                )
            }

            val hotspotCatalog = readTicketHotspotCatalog(generationClient)
            hotspotCatalog.requireSelection(hotspotServer, profile)
            // For "all", a DNS name is kept only when the enabled, valid servers share exactly one
            // distinct name; none or several give an empty string, and the ticket then falls back
            // to hotspotDns.
            val selectedDnsName = if (hotspotServer == "all") {
                hotspotCatalog.servers
                    .filter { !it.disabled && !it.invalid }
                    .map { it.dnsName }
                    .distinct()
                    .singleOrNull()
                    .orEmpty()
            } else {
                // first throws if no server has that name; the exception is caught and wrapped
                // like any other.
                hotspotCatalog.servers
                    .first { it.name == hotspotServer }
                    .dnsName
            }
            val now = Clock.System.now().toEpochMilliseconds()
            val mode = credentialType.commentPrefix
            // nextInt's upper bound is exclusive, so the code is always three digits, 100 to 999.
            val batchCode = Random.nextInt(100, 1000)
            val genDate = repository.mikhmonDate(now)
            val routerComment = "$mode-$batchCode-$genDate-${comment.trim()}"
            // An explicit time limit wins. Otherwise paused plans use their formatted duration,
            // and any other plan sends an empty limit.
            val limitUptime = if (timeLimit.isNotBlank()) {
                timeLimit.trim()
            } else if (plan.timeType == PlanTimeType.PAUSED) {
                RouterOsClient.formatDuration(plan.durationMinutes)
            } else {
                ""
            }
            val dataLimit = dataLimitBytesOverride ?: plan.dataLimitBytes
            // Seeded with local usernames and the router's existing hotspot user names, so new
            // names collide with neither.
            val usedNames = mutableSetOf<String>()
            repository.listTickets().mapTo(usedNames) { it.username }

            val existingRaw = generationClient.listTableFields(
                "/ip/hotspot/user",
                fields = listOf("name")
            ).getOrThrow()
            existingRaw
                .mapNotNull { it["name"] }
                .let(usedNames::addAll)

            // add both tests and claims a name, so names stay unique within the run as well. A
            // fresh random code is drawn on each collision, and after 1000 collisions the call
            // throws.
            fun nextTicket(): Ticket {
                val baseUsername = prefix + repository.randomCode(pinLength, charMode)
                var username = baseUsername
                var attempts = 0
                while (!usedNames.add(username)) {
                    attempts++
                    if (attempts >= 1000) {
                        throw IllegalStateException(
                            "Codes disponibles insuffisants. Augmentez la longueur du code."
                        )
                    }
                    username = prefix + repository.randomCode(pinLength, charMode)
                }
                // Voucher and same-password types reuse the username; USER_PASS_DIFF draws a
                // 6-digit numeric password.
                val password = when (credentialType) {
                    TicketCredentialType.VOUCHER_CODE -> username
                    TicketCredentialType.USER_PASS_SAME -> username
                    TicketCredentialType.USER_PASS_DIFF ->
                        repository.randomCode(6, TicketCharMode.NUMBERS)
                }
                return Ticket(
                    repository.newId(),
                    plan.id,
                    plan.name,
                    username,
                    password,
                    credentialType,
                    TicketStatus.ACTIVE,
                    now,
                    null,
                    plan.price,
                    routerId,
                    operatorId,
                    comment.trim(),
                    plan.sellingPrice,
                    selectedDnsName.ifBlank { hotspotDns.trim() }
                )
            }

            onProgress(0, count)
            var remaining = count
            // A count of 45 runs as batches of 20, 20 and 5. The active router is checked again
            // before each batch, and a mismatch throws.
            while (remaining > 0) {
                val active = repository.routerRepository.getActiveRouter()
                check(active?.id == routerId) {
                    "Le site actif a changé. Le lot a été arrêté."
                }
                val batchSize = minOf(20, remaining)
                val batch = List(batchSize) { nextTicket() }
                // Cancellation is checked after a batch's names are drawn but before any router
                // write; once inside NonCancellable the batch runs to completion or to its first
                // error.
                scope.ensureActive()
                // Create the batch on the router and store it locally without being interrupted;
                // the first error is handed back instead of thrown.
                val failure = withContext(NonCancellable) {
                    // For each ticket the router user is added before the local save, and the
                    // ticket joins the list only after both succeed, so the list holds only fully
                    // created tickets.
                    runCatching {
                        for (ticket in batch) {
                            createAndConfirmHotspotTicket(
                                generationClient,
                                ticket,
                                profile,
                                routerComment,
                                limitUptime,
                                dataLimit,
                                hotspotServer
                            )
                            repository.persist(ticket)
                            tickets += ticket
                        }
                    }.exceptionOrNull()
                }
                // Progress is reported even when the batch failed, using the count actually
                // created.
                onProgress(tickets.size, count)
                if (failure != null) throw failure
                remaining -= batchSize
                yield()
            }
            Result.success(tickets)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A copy is taken so the partial list inside the exception does not change later.
            Result.failure(TicketBatchException(tickets.toList(), count, error))
        } finally {
            client?.disconnect()
            repository.generationMutex.unlock()
            // Listeners are notified only when at least one ticket was saved.
            if (tickets.isNotEmpty()) repository.syncBus.notifyChanged()
            // Give unused reserved tickets back. NonCancellable lets this run after
            // cancellation too; a failed release does not replace the batch result.
            val unused = reservedCount - tickets.size
            // If 50 were reserved and 32 created, 18 are released; when the call failed before
            // reserving, activeRouter is null and nothing is released.
            val router = activeRouter
            if (router != null && unused > 0) {
                runCatching {
                    withContext(NonCancellable) {
                        repository.routerRepository.releaseTickets(router, unused)
                    }
                }
            }
        }
    }
}
