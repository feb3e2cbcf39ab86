/*
 * Keeps hotspot vouchers on the router and the local SQL cache in step. Tickets are created,
 * checked and removed on the router through the client, then mirrored into the ticket and sale
 * tables, and cached changes end with a sync-bus notification. Read paths either query the cache,
 * scoped by the active router id read from prefs on each call, or list hotspot users live and
 * rebuild tickets from their comments. Reports are built from sale-ledger rows in a time window:
 * salesReport groups them by plan, the BI helpers regroup the raw rows, and the period helpers
 * build now-anchored windows for comparisons and text or CSV recaps.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.report.CsvExport
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.data.report.ReportWindow
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.SaleEntity
import com.obtelin.ticket.db.TicketEntity
import com.obtelin.ticket.domain.model.DashboardStats
import com.obtelin.ticket.domain.model.ReportPeriod
import com.obtelin.ticket.domain.model.SalesComparison
import com.obtelin.ticket.domain.model.SalesReportRow
import com.obtelin.ticket.domain.model.SalesSummary
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCharMode
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.domain.model.TicketStatus
import com.obtelin.ticket.domain.model.TrendPoint
import com.obtelin.ticket.platform.secureRandomIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Its only mutable state is the mutex. The active router is re-read from prefs on every call, so
 * each result follows whichever router is active at that moment.
 */
class TicketRepository(
    internal val db: ObteLinDatabase,
    internal val client: MikrotikClient,
    internal val planRepository: PlanRepository,
    private val prefs: AppPreferences,
    internal val syncBus: CloudSyncBus,
    internal val routerRepository: RouterRepository,
    internal val cloudSession: CloudSession,
) {
    /**
     * Held for the whole of generateTickets, so a second batch waits until the first has created
     * and stored all of its users.
     */
    internal val generationMutex = Mutex()

    /** Performance report of [routerId] over [window], from the local sale ledger and tickets. */
    fun performanceReport(
        routerId: String,
        window: ReportWindow,
        plan: String? = null,
        operator: String? = null,
    ): PerformanceReport = PerformanceReportQuery(window, this, routerId, plan, operator)()

    /**
     * Picks one of four cached queries. The router scope applies only when prefs has an active
     * router, and the text filter only when the query is non-blank. The query string fills both of
     * the filtered queries' parameters.
     */
    fun listTickets(query: String = ""): List<Ticket> {
        val rid = prefs.activeRouterId
        val rows = when {
            rid == null && query.isBlank() -> db.obteLinDatabaseQueries.selectAllTickets().executeAsList()
            rid == null -> db.obteLinDatabaseQueries.selectTicketsByQuery(query, query).executeAsList()
            query.isBlank() -> db.obteLinDatabaseQueries.selectTicketsByRouter(rid).executeAsList()
            else -> db.obteLinDatabaseQueries.selectTicketsByQueryRouter(rid, query, query).executeAsList()
        }
        return rows.map { it.toDomain() }
    }

    /** Backfills the router id on stored sale rows; ignored for a blank id. */
    fun backfillSaleRouter(routerId: String) {
        // A blank id returns before any rows are touched.
        if (routerId.isBlank()) return
        db.obteLinDatabaseQueries.backfillSaleRouter(routerId)
    }

    /** Every cached ticket across all routers (local backup). */
    fun listAllTicketsForBackup(): List<Ticket> = db.obteLinDatabaseQueries.selectAllTickets().executeAsList().map { it.toDomain() }

    /** Restore tickets from a local backup: store each ticket and, unless it is still ACTIVE, its sale row. */
    fun restoreTickets(tickets: List<Ticket>) {
        // Each ticket is written through persist. Its sale row id is "sale-" plus the ticket id,
        // and the sale time is the ticket's creation time. Restoring the same backup twice
        // therefore produces the same sale ids again.
        tickets.forEach { t ->
            persist(t)
            if (t.status != TicketStatus.ACTIVE) {
                db.obteLinDatabaseQueries.insertSale(
                    id = "sale-" + t.id,
                    ticketId = t.id,
                    planName = t.planName,
                    amount = t.price,
                    soldAtEpochMs = t.createdAtEpochMs,
                    operatorId = t.operatorId,
                    routerId = t.routerId,
                )
            }
        }
    }

    /**
     * Read vouchers directly from the active router.
     * When [query] is non-blank it uses the router's native filter.
     */
    suspend fun listTicketsLive(query: String = ""): Result<List<Ticket>> = withContext(Dispatchers.Default) {
        // The active router id is read once before the router call. Every ticket built here gets
        // the same routerId, even if prefs change while the call runs.
        val rid = prefs.activeRouterId
        // Connection, listing and mapping errors all end up as Result.failure. getOrThrow turns a
        // client failure into an exception that is caught here.
        runCatching {
            routerRepository.ensureConnected()
            // Only these five columns are requested. "disabled" drives the status, and "comment"
            // supplies the sale time, price and operator.
            val fields = listOf("name", "password", "profile", "disabled", "comment")
            val rows = if (query.isBlank()) {
                client.listTableFields("/ip/hotspot/user", fields = fields).getOrThrow()
            } else {
                client.listTableFields("/ip/hotspot/user", mapOf("name" to query), fields).getOrThrow()
            }
            rows.map { r ->
                val name = r["name"].orEmpty()
                // A row with disabled "true" maps to INVALIDATED. Any other value, including a
                // missing field, maps to ACTIVE.
                val status = if (r["disabled"] == "true") TicketStatus.INVALIDATED else TicketStatus.ACTIVE
                val id = if (rid != null) "r-$rid-$name" else "$rid-$name"
                val ecName = r["comment"].orEmpty()
                // A comment that does not parse leaves em null. Creation time, expiry, price and
                // selling price then fall back to 0, and the operator to null.
                val em = if (ecName.isNotBlank()) MikhmonComment.parse(ecName) else null
                val createdMs = em?.let { MikhmonComment.parseSaleMillis(it) } ?: 0L
                // Expiry is computed only when a sale time was found. It uses the validity field
                // of the parsed comment.
                val expiresMs = if (createdMs > 0L && em != null) {
                    MikhmonScriptBuilder.computeExpiryMs(createdMs, em.validity)
                } else 0L
                // Plan id and plan name are both set to the router profile name, since the row
                // carries no other plan data. A user whose password equals its name is read as
                // VOUCHER_CODE, otherwise as USER_PASS_DIFF.
                Ticket(
                    id = id,
                    planId = r["profile"].orEmpty(),
                    planName = r["profile"].orEmpty(),
                    username = name,
                    password = r["password"].orEmpty(),
                    credentialType = if (name == r["password"]) TicketCredentialType.VOUCHER_CODE else TicketCredentialType.USER_PASS_DIFF,
                    status = status,
                    createdAtEpochMs = createdMs,
                    expiresAtEpochMs = expiresMs,
                    price = em?.sellingPrice ?: 0.0,
                    routerId = rid.orEmpty(),
                    operatorId = em?.operatorId,
                    comment = ecName,
                    sellingPrice = em?.sellingPrice ?: 0.0,
                )
            }
        }
    }

    /**
     * Creates count users on the router one at a time and stores them locally only after all have
     * succeeded. If any addHotspotUser fails, the loop stops, runCatching returns the failure, and
     * users already created on the router in this batch are not stored. onProgress gets (done,
     * total) after each router success, for example (3, 10).
     */
    suspend fun generateTickets(
        planId: String,
        count: Int,
        credentialType: TicketCredentialType,
        routerId: String,
        operatorId: String? = null,
        pinLength: Int = 8,
        prefix: String = "",
        charMode: TicketCharMode = TicketCharMode.NUMBERS,
        comment: String = "",
        timeLimit: String = "",
        dataLimitBytesOverride: Long? = null,
        hotspotDns: String = "",
        hotspotServer: String = "all",
        onProgress: suspend (Int, Int) -> Unit = { _, _ -> },
    ): Result<List<Ticket>> = withContext(Dispatchers.Default) {
        // The lock is taken inside withContext, so a waiting batch suspends without blocking a
        // thread.
        generationMutex.withLock {
            runCatching {
                routerRepository.ensureConnected()
                // A missing plan fails the whole batch before anything is sent to the router.
                val plan = planRepository.resolvePlan(planId) ?: error("Plan not found")
                // All tickets in one batch share this creation timestamp, and their expiry is left
                // at 0.
                val now = Clock.System.now()
                val generated = mutableListOf<Ticket>()
                // The username is the prefix plus a code from the charMode alphabet. For CODE the
                // password is the same as the username. Otherwise it
                // is a second, independently drawn prefixed code. CODE is VOUCHER_CODE.
                repeat(count) { i ->
                    val id = newId()
                    val username = prefix + randomCode(pinLength, charMode)
                    val t = Ticket(
                        id = id,
                        planId = plan.id,
                        planName = plan.name,
                        username = username,
                        password = if (credentialType == TicketCredentialType.VOUCHER_CODE) {
                            username
                        } else {
                            prefix + randomCode(pinLength, charMode)
                        },
                        credentialType = credentialType,
                        status = TicketStatus.ACTIVE,
                        createdAtEpochMs = now.toEpochMilliseconds(),
                        expiresAtEpochMs = 0L,
                        price = plan.sellingPrice,
                        routerId = routerId,
                        operatorId = operatorId,
                        comment = comment,
                        sellingPrice = plan.sellingPrice,
                        hotspotDns = hotspotDns,
                    )
                    // The router gets the plan's routerProfileName, not the plan id. The time
                    // limit is sent only to the router, and a non-null data limit override
                    // replaces the plan's limit.
                    val result = client.addHotspotUser(
                        HotspotUserDraft(
                            username = t.username,
                            password = t.password,
                            profile = plan.routerProfileName,
                            comment = comment,
                            limitUptime = timeLimit,
                            limitBytesTotal = dataLimitBytesOverride ?: plan.dataLimitBytes,
                            server = hotspotServer,
                        ),
                    )
                    // A refusal throws here and ends the batch at this ticket.
                    result.getOrThrow()
                    generated += t
                    onProgress(i + 1, count)
                }
                // Store the tickets once all of them exist on the router.
                generated.forEach { persist(it) }
                generated
            }
        }
    }

    /** Bulk VERIFY: one /user print, one /server print and one /profile print, then compare in memory. */
    suspend fun verifyBatch(
        tickets: List<Ticket>,
        hotspotServer: String,
    ): Result<BatchCheck> = withContext(Dispatchers.Default) {
        // If listing users fails, the whole check fails. Users are keyed by name through
        // associateBy, so when names repeat, the last row listed wins.
        runCatching {
            routerRepository.ensureConnected()
            val users = client.listTableFields(
                "/ip/hotspot/user",
                fields = listOf("name", "password", "profile", "server", "disabled"),
            ).getOrThrow().associateBy { it["name"] }

            var verified = 0
            val missing = mutableListOf<String>()
            val mismatched = mutableListOf<String>()
            for (t in tickets) {
                val r = users[t.username]
                if (r == null) {
                    missing += t.username
                    continue
                }
                // Build reference to check using the plan profile name if available
                val plan = planRepository.resolvePlan(t.planId)
                val refProfile = plan?.routerProfileName

                val passOk = (r["password"].orEmpty()) == t.password
                val profileOk = (refProfile == null) || (r["profile"] == refProfile)
                // A blank hotspotServer skips the server check. A router row with a blank server
                // counts as "all", so it matches a requested "all".
                val serverOk = if (hotspotServer.isBlank()) {
                    true
                } else {
                    val routerServer = r["server"].orEmpty().ifBlank { "all" }
                    routerServer == hotspotServer
                }
                // A disabled user is counted as mismatched even when its password, profile and
                // server all match.
                val active = r["disabled"] != "true"
                if (passOk && profileOk && serverOk && active) {
                    verified++
                } else {
                    mismatched += t.username
                }
            }

            // Enabled servers in scope whose login page accepts no username/password mode,
            // so the caller can warn that codes will be refused there.
            val servers = client.listTableFields("/ip/hotspot", fields = listOf("name", "profile", "disabled"))
                .getOrNull().orEmpty()
                .filter { it["disabled"] != "true" && (hotspotServer == "all" || it["name"] == hotspotServer) }
            
            // The server and profile reads use getOrNull, so a failure there only removes the
            // warning and never fails the check.
            val loginByMap = client.listTableFields("/ip/hotspot/profile", fields = listOf("name", "login-by"))
                .getOrNull().orEmpty().associateBy { it["name"] }

            // A server is flagged when its profile's comma-separated login-by list contains none
            // of http-chap, http-pap or https. For example, "cookie,trial" is flagged and "cookie,
            // http-chap" is not. A profile missing from the map gives an empty list and is
            // flagged.
            val unsupportedServers = servers.filter { s ->
                val loginBy = loginByMap[s["profile"]]?.get("login-by").orEmpty()
                val modes = loginBy.split(',').map { it.trim() }
                modes.none { it == "http-chap" || it == "http-pap" || it == "https" }
            }.mapNotNull { it["name"] }

            // Null when every in-scope server accepts credentials. The text is French, like the
            // other user-facing strings here.
            val hotspotServerWarning = if (unsupportedServers.isNotEmpty()) {
                "La page de connexion de ${unsupportedServers.joinToString(", ")} n'accepte pas les codes (mode de connexion sans identifiant/mot de passe)."
            } else null

            BatchCheck(
                total = tickets.size,
                ok = verified,
                missing = missing,
                mismatched = mismatched,
                loginIssue = hotspotServerWarning,
            )
        }
    }

    /**
     * The lookup uses listTickets, so only tickets cached for the active router are found. Any
     * other id returns "Ticket not found" before the router is contacted.
     */
    suspend fun invalidate(ticketId: String): Result<Unit> = withContext(Dispatchers.Default) {
        val ticket = listTickets().firstOrNull { it.id == ticketId }
            ?: return@withContext Result.failure(IllegalArgumentException("Ticket not found"))
        routerRepository.ensureConnected()
        // map runs the status update and the notification only when the delete succeeds. A failed
        // delete passes its failure through and leaves the cache untouched.
        client.deleteHotspotUser(ticket.username).map {
            db.obteLinDatabaseQueries.updateTicketStatus(
                status = TicketStatus.INVALIDATED.name,
                id = ticketId,
            )
            syncBus.notifyChanged()
        }
    }

    /**
     * Remove a voucher from the router, then mark the matching cached ticket
     * (same id or same username) INVALIDATED.
     */
    suspend fun invalidateLive(ticket: Ticket): Result<Unit> = withContext(Dispatchers.Default) {
        // Matching by id or by username lets a live ticket, whose "r-…" id differs from the cached
        // id, still update its cached row. Only the first match is updated. The notification is
        // sent after every successful delete, even when no cached row matched.
        runCatching {
            client.deleteHotspotUser(ticket.username).getOrThrow()
            listTickets()
                .firstOrNull { it.id == ticket.id || it.username == ticket.username }
                ?.let { db.obteLinDatabaseQueries.updateTicketStatus(TicketStatus.INVALIDATED.name, it.id) }
            syncBus.notifyChanged()
        }
    }

    /**
     * Purge every DISABLED hotspot user on the router. We list `/user` once and remove
     * each disabled row by its `.id`. Each removal is tolerated individually, so a failed
     * removal doesn't stop the rest. Matching cached tickets become INVALIDATED.
     * Returns how many rows were removed.
     */
    suspend fun deleteDisabledVouchers(): Result<Int> = withContext(Dispatchers.Default) {
        // A failed listing returns its failure immediately. After that point the call always
        // succeeds, with a count that may be 0.
        val rows = client.listTable("/ip/hotspot/user").getOrElse { return@withContext Result.failure(it) }
        // A row without a disabled field counts as enabled and is kept.
        val victims = rows.filter { (it["disabled"] ?: "false") == "true" }
        // A set of names, so the returned count is distinct names, not rows. Two disabled rows
        // both named "abc" and both removed return 1.
        val removedNames = LinkedHashSet<String>()
        for (r in victims) {
            // Rows missing .id or name are skipped and never counted. A failed removal is simply
            // left out of the set.
            val id = r[".id"] ?: continue
            val name = r["name"] ?: continue
            val r2 = client.removeRow("/ip/hotspot/user", id)
            if (r2.isSuccess) removedNames.add(name)
        }
        // Only tickets cached for the active router are marked, because listTickets is
        // router-scoped.
        listTickets()
            .filter { it.username in removedNames }
            .forEach { db.obteLinDatabaseQueries.updateTicketStatus(TicketStatus.INVALIDATED.name, it.id) }
        if (removedNames.isNotEmpty()) syncBus.notifyChanged()
        Result.success(removedNames.size)
    }

    /**
     * For the active router, find ACTIVE tickets whose `expiresAtEpochMs` has passed,
     * remove each matching hotspot user from the router, then mark it EXPIRED in the
     * local cache. Returns how many tickets were expired.
     */
    suspend fun expireDueTickets(): Int = withContext(Dispatchers.Default) {
        // Returns 0 without querying when no router is active.
        val now = Clock.System.now().toEpochMilliseconds()
        val rid = prefs.activeRouterId ?: return@withContext 0
        // now is passed to the query, which decides in SQL which ACTIVE rows are due.
        val due = db.obteLinDatabaseQueries.selectExpiredActiveTicketsByRouter(rid, now).executeAsList()
        if (due.isEmpty()) return@withContext 0
        // Connects only when there is work to do.
        routerRepository.ensureConnected()
        var expired = 0
        due.forEach { row ->
            // Skip if the active router changed meanwhile
            if (prefs.activeRouterId == rid) {
                // A failed router delete leaves the row ACTIVE, so the next call picks it up
                // again.
                val del = client.deleteHotspotUser(row.username)
                if (del.isSuccess) {
                    db.obteLinDatabaseQueries.updateTicketStatus(TicketStatus.EXPIRED.name, row.id)
                    expired++
                }
            }
        }
        // Notifies only when at least one ticket changed.
        if (expired > 0) syncBus.notifyChanged()
        expired
    }

    /**
     * Groups the ledger amounts by plan name. The count is the number of sale rows and the revenue
     * is their sum. For example, (A,500), (A,500), (B,1000) gives A: 2 sales, 1000 and B: 1 sale,
     * 1000. The sort is stable, so equal revenues keep the order in which each plan first appears.
     */
    fun salesReport(fromEpochMs: Long, toEpochMs: Long): List<SalesReportRow> {
        val rid = prefs.activeRouterId
        val rows = if (rid == null) {
            db.obteLinDatabaseQueries
                .selectSalesBetween(fromEpochMs, toEpochMs)
                .executeAsList()
                .map { it.planName to it.amount }
        } else {
            db.obteLinDatabaseQueries
                .selectSalesBetweenRouter(rid, fromEpochMs, toEpochMs)
                .executeAsList()
                .map { it.planName to it.amount }
        }
        return rows
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
            .map { (plan, amounts) -> SalesReportRow(plan, amounts.size, amounts.sum()) }
            .sortedByDescending { it.revenue }
    }

    /**
     * Ticket counts come from the active router's cache. Revenue runs up to now from local
     * midnight, from 7×24 h back and from 30×24 h back respectively.
     */
    fun stats(): DashboardStats {
        val tickets = listTickets()
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val nowMs = now.toEpochMilliseconds()
        val startOfDay = now.toLocalDateTime(tz).date.atStartOfDayIn(tz).toEpochMilliseconds()
        // 7*24*60*60*1000 = 604,800,000 fits in an Int. The month value needs the Long literal
        // because 2,592,000,000 is above Int.MAX_VALUE.
        val weekStart = nowMs - 7 * 24 * 60 * 60 * 1000
        val monthStart = nowMs - 30 * 24 * 60 * 60 * 1000L

        return DashboardStats(
            totalTickets = tickets.size,
            // « Actifs » = ACTIVE + USED.
            activeTickets = tickets.count { it.status == TicketStatus.ACTIVE || it.status == TicketStatus.USED },
            expiredTickets = tickets.count { it.status == TicketStatus.EXPIRED },
            invalidatedTickets = tickets.count { it.status == TicketStatus.INVALIDATED },
            revenueToday = statsRevenue(nowMs, startOfDay),
            revenueWeek = statsRevenue(nowMs, weekStart),
            revenueMonth = statsRevenue(nowMs, monthStart),
            currency = prefs.currency,
        )
    }

    /**
     * Arguments are swapped into salesReport's (from, to) order.
     */
    private fun statsRevenue(nowMs: Long, from: Long): Double = salesReport(from, nowMs).sumOf { it.revenue }

    // ---- BI: day-by-day revenue trend + analytics ----

    /**
     * Per-day revenue over the last [days] days (oldest → today), one point per day
     * labelled "d/M". Reuses [salesReport] (router-scoped + revenue grouping).
     */
    fun dailyRevenueTrend(days: Int): List<TrendPoint> {
        // Offsets run from days−1 down to 0, so the oldest day comes first. For days = 3 on 5
        // March the labels are 3/3, 4/3 and 5/3. days ≤ 0 gives an empty list. Each window runs
        // from local midnight to the next midnight, so a daylight-saving day spans 23 or 25 h.
        val tz = TimeZone.currentSystemDefault()
        val today = Clock.System.now().toLocalDateTime(tz).date
        return (days - 1 downTo 0).map { offset ->
            val day = today.minus(DatePeriod(days = offset))
            val start = day.atStartOfDayIn(tz).toEpochMilliseconds()
            val end = day.plus(DatePeriod(days = 1)).atStartOfDayIn(tz).toEpochMilliseconds()
            TrendPoint("${day.dayOfMonth}/${day.monthNumber}", salesReport(start, end).sumOf { it.revenue })
        }
    }

    /**
     * Last [limit] sales for the ACTIVE router, newest first, resolved to the voucher
     * username. Joins the ledger to the router's cached tickets by id; a sale whose
     * ticket row is gone falls back to its ticket id without the "sale-r-<router>-" prefix.
     */
    fun recentSales(limit: Int = 6): List<RecentSale> {
        // Returns an empty list when no router is active. The limit is passed to SQL as a Long.
        val rid = prefs.activeRouterId ?: return emptyList()
        // Maps each cached ticket id to its username, for this router only.
        val userById = db.obteLinDatabaseQueries
            .selectTicketsByRouter(rid).executeAsList()
            .associate { it.id to it.username }
        // The fallback strips "sale-r-<rid>-" from the ticket id. removePrefix returns the id
        // unchanged when that prefix is absent.
        return db.obteLinDatabaseQueries
            .selectRecentSalesRouter(rid, limit.toLong()).executeAsList()
            .map { s ->
                RecentSale(
                    id = s.id,
                    username = userById[s.ticketId] ?: s.ticketId.removePrefix("sale-r-$rid-"),
                    planName = s.planName,
                    amount = s.amount,
                    soldAtEpochMs = s.soldAtEpochMs,
                )
            }
    }

    /** Raw sale rows for a window (active router), ledger-based so analytics survive ticket deletion. */
    private fun ledger(fromEpochMs: Long, toEpochMs: Long): List<SaleEntity> {
        // Uses the same router scoping as salesReport but returns the raw rows, so callers can
        // group them by any column.
        val rid = prefs.activeRouterId
        return if (rid == null) {
            db.obteLinDatabaseQueries.selectSalesBetween(fromEpochMs, toEpochMs).executeAsList()
        } else {
            db.obteLinDatabaseQueries.selectSalesBetweenRouter(rid, fromEpochMs, toEpochMs).executeAsList()
        }
    }

    /** Revenue by plan over a window (for the BI breakdown bars). */
    fun revenueByPlan(fromEpochMs: Long, toEpochMs: Long): List<TrendPoint> =
        ledger(fromEpochMs, toEpochMs)
            .groupBy { it.planName }
            .map { (plan, rows) -> TrendPoint(plan, rows.sumOf { it.amount }) }
            .sortedByDescending { it.value }

    /** Revenue by operator over a window (blank/unknown operator bucketed as "—"). */
    fun revenueByOperator(fromEpochMs: Long, toEpochMs: Long): List<TrendPoint> =
        ledger(fromEpochMs, toEpochMs)
            .groupBy { it.operatorId?.takeIf { id -> id.isNotBlank() } ?: "—" }
            .map { (op, rows) -> TrendPoint(op, rows.sumOf { it.amount }) }
            .sortedByDescending { it.value }

    /** CSV of the raw sale ledger for a window. */
    fun salesCsv(fromEpochMs: Long, toEpochMs: Long, currency: String): String {
        // Usernames come from the active router's cached tickets. The fallback strips the prefix
        // built from each sale's own routerId, so a null routerId gives the prefix "sale-r-null-".
        val username = listTickets().associateBy { it.id }.mapValues { it.value.username }
        val rows = ledger(fromEpochMs, toEpochMs).map { s ->
            CsvExport.SaleLine(
                soldAtEpochMs = s.soldAtEpochMs,
                username = username[s.ticketId] ?: s.ticketId.removePrefix("sale-r-${s.routerId}-"),
                planName = s.planName,
                operatorId = s.operatorId ?: "",
                amount = s.amount,
            )
        }
        // A missing operator is written as an empty string. Formatting and the currency column are
        // handled by CsvExport.
        return CsvExport.saleLines(rows, currency)
    }

    /** CSV of the given tickets. */
    fun ticketsCsv(tickets: List<Ticket>, currency: String): String = CsvExport.tickets(tickets, currency)

    /** (revenue, sales count) over a window. */
    fun periodTotals(fromEpochMs: Long, toEpochMs: Long): Pair<Double, Int> {
        // An empty window gives (0.0, 0).
        val ledger = ledger(fromEpochMs, toEpochMs)
        return ledger.sumOf { it.amount } to ledger.size
    }

    /** Ticket count per plan from the cache (for the analytics distribution panel). */
    fun ticketsPerPlan(): List<TrendPoint> = listTickets()
        .groupingBy { it.planName }
        .eachCount()
        .map { (plan, n) -> TrendPoint(plan, n.toDouble()) }
        .sortedByDescending { it.value }

    /**
     * Fixed-width layout: the plan name is cut to 26 characters and padded to 28, the count is
     * right-aligned in 6, and the amount with currency in 14. Longer numbers are not cut and push
     * the line wider. Totals are sums over the rows shown.
     */
    fun salesReportText(
        fromEpochMs: Long,
        toEpochMs: Long,
        routerName: String,
        periodLabel: String,
    ): String {
        val rows = salesReport(fromEpochMs, toEpochMs)
        val currency = prefs.currency
        return buildString {
            appendLine("==================================================")
            // The business name comes from prefs, not from the caller.
            appendLine("   ${prefs.businessName}")
            appendLine("   RAPPORT DE VENTES")
            appendLine("==================================================")
            appendLine("Routeur : ${routerName.ifBlank { "-" }}")
            appendLine("Periode : $periodLabel")
            appendLine("--------------------------------------------------")
            appendLine("Plan                          Tickets      Revenu")
            appendLine("--------------------------------------------------")
            rows.forEach { row ->
                val line = row.planName.take(26).padEnd(28) +
                    row.ticketCount.toString().padStart(6) +
                    "${fmtNum(row.revenue)} $currency".padStart(14)
                appendLine(line)
            }
            appendLine("--------------------------------------------------")
            val totalTickets = rows.sumOf { it.ticketCount }
            val totalRevenue = rows.sumOf { it.revenue }
            appendLine(
                "TOTAL".padEnd(28) +
                    totalTickets.toString().padStart(6) +
                    "${fmtNum(totalRevenue)} $currency".padStart(14),
            )
            appendLine("==================================================")
            appendLine("Genere par ObteLin Ticket")
        }
    }

    /** Begin/end epoch range for a period, anchored on "now". */
    fun periodRange(period: ReportPeriod): Pair<Long, Long> {
        // DAY runs from local midnight to now. WEEK and MONTH are rolling windows of 7 and 30 days
        // of 86,400,000 ms each, not calendar weeks or months.
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val nowMs = now.toEpochMilliseconds()
        return when (period) {
            ReportPeriod.DAY -> {
                val start = now.toLocalDateTime(tz).date.atStartOfDayIn(tz).toEpochMilliseconds()
                start to nowMs
            }
            ReportPeriod.WEEK -> (nowMs - 7L * 86_400_000L) to nowMs
            ReportPeriod.MONTH -> (nowMs - 30L * 86_400_000L) to nowMs
        }
    }

    /** The window immediately preceding [periodRange], for the comparison. */
    fun previousRange(period: ReportPeriod): Pair<Long, Long> {
        // DAY gives the whole of yesterday, midnight to midnight, while the current DAY window is
        // partial. WEEK and MONTH step back by one window length: with a current WEEK of [now−7d,
        // now], the previous one is [now−14d, now−7d]. This function and periodRange each read the
        // clock, so their anchors can differ by a few milliseconds.
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        return when (period) {
            ReportPeriod.DAY -> {
                val today = now.toLocalDateTime(tz).date
                val startToday = today.atStartOfDayIn(tz).toEpochMilliseconds()
                val startYest = today.minus(DatePeriod(days = 1)).atStartOfDayIn(tz).toEpochMilliseconds()
                startYest to startToday
            }
            ReportPeriod.WEEK -> {
                val (s, e) = periodRange(period); (s - (e - s)) to s
            }
            ReportPeriod.MONTH -> {
                val (s, e) = periodRange(period); (s - (e - s)) to s
            }
        }
    }

    /**
     * The summed ticketCount equals the number of sale rows in the window.
     */
    private fun summarize(fromEpochMs: Long, toEpochMs: Long): SalesSummary {
        val rows = salesReport(fromEpochMs, toEpochMs)
        return SalesSummary(rows.sumOf { it.revenue }, rows.sumOf { it.ticketCount })
    }

    /**
     * Both windows are summarized through salesReport, so they share the same active-router
     * scoping.
     */
    fun salesComparison(period: ReportPeriod): SalesComparison {
        val (curFrom, curTo) = periodRange(period)
        val (prevFrom, prevTo) = previousRange(period)
        return SalesComparison(
            period = period,
            current = summarize(curFrom, curTo),
            previous = summarize(prevFrom, prevTo),
            currency = prefs.currency,
        )
    }

    /** Mikhmon recap + period comparison (revenue / count) and top plan. */
    fun salesReportText(period: ReportPeriod, routerName: String, periodLabel: String): String {
        // The current window is computed here and again inside salesComparison, each time with its
        // own clock read.
        val (from, to) = periodRange(period)
        val cmp = salesComparison(period)
        val currency = prefs.currency
        val rows = salesReport(from, to)
        val prevLabel = when (period) {
            ReportPeriod.DAY -> "hier"
            ReportPeriod.WEEK -> "7 j precedents"
            ReportPeriod.MONTH -> "30 j precedents"
        }
        return buildString {
            // Starts with the plain recap for the same window, then appends the comparison block.
            append(salesReportText(from, to, routerName, periodLabel))
            appendLine()
            appendLine("=============== COMPARAISON =======================")
            appendLine("vs $prevLabel")
            appendLine("Revenu    : ${fmtNum(cmp.current.revenue)} $currency  (${pct(cmp.revenueDeltaPct)})")
            appendLine("Tickets   : ${cmp.current.ticketCount}  (${pct(cmp.ticketDeltaPct)})")
            appendLine("Panier moy: ${fmtNum(cmp.current.avgPerTicket)} $currency")
            // The top plan is the row with the highest revenue. The line is left out when there
            // are no sales.
            rows.maxByOrNull { it.revenue }?.let { top ->
                appendLine("Top plan  : ${top.planName} (${top.ticketCount} tickets, ${fmtNum(top.revenue)} $currency)")
            }
            appendLine("==================================================")
        }
    }

    /**
     * null prints "n/d". Non-negative values get a leading "+", and negative ones keep their own
     * minus sign.
     */
    private fun pct(v: Double?): String = if (v != null) (if (v >= 0) "+" else "") + fmtNum(v) + "%" else "n/d"

    /**
     * Writes one Plan,Tickets,Revenue line per grouped plan plus a TOTAL line. The revenue is
     * written with Double's default toString, not fmtNum.
     */
    fun salesCsv(fromEpochMs: Long, toEpochMs: Long): String {
        val rows = salesReport(fromEpochMs, toEpochMs)
        return buildString {
            appendLine("Plan,Tickets,Revenue")
            rows.forEach { row ->
                appendLine("${row.planName},${row.ticketCount},${row.revenue}")
            }
            val totalTickets = rows.sumOf { it.ticketCount }
            val totalRevenue = rows.sumOf { it.revenue }
            appendLine("TOTAL,$totalTickets,$totalRevenue")
        }
    }

    internal fun persist(ticket: Ticket) {
        db.obteLinDatabaseQueries.insertTicket(
            id = ticket.id,
            planId = ticket.planId,
            planName = ticket.planName,
            username = ticket.username,
            password = ticket.password,
            credentialType = ticket.credentialType.name,
            status = ticket.status.name,
            createdAtEpochMs = ticket.createdAtEpochMs,
            expiresAtEpochMs = ticket.expiresAtEpochMs,
            price = ticket.price,
            routerId = ticket.routerId,
            operatorId = ticket.operatorId,
            comment = ticket.comment,
            sellingPrice = ticket.sellingPrice,
            hotspotDns = ticket.hotspotDns,
        )
    }

    /** Local date in Mikhmon's comment format: MM.dd.yy. */
    internal fun mikhmonDate(epochMs: Long): String {
        val ldt = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(TimeZone.currentSystemDefault())
        val mm = ldt.monthNumber.toString().padStart(2, '0')
        val dd = ldt.dayOfMonth.toString().padStart(2, '0')
        val yy = (ldt.year % 100).toString().padStart(2, '0')
        return "$mm.$dd.$yy"
    }

    private fun randomPin(length: Int): String {
        val alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        return buildString(length) {
            repeat(length) { append(alphabet[secureRandomIndex(alphabet.length)]) }
        }
    }

    /**
     * The alphabets leave out look-alike characters: NUMBERS has 8 symbols, LOWER and UPPER 23,
     * and MIXED 31. An 8-character NUMBERS code has 8^8 = 16,777,216 possible values.
     */
    internal fun randomCode(length: Int, mode: TicketCharMode): String {
        val alphabet = when (mode) {
            TicketCharMode.NUMBERS -> "23456789"
            TicketCharMode.LOWER -> "abcdefghijkmnprstuvwxyz"
            TicketCharMode.UPPER -> "ABCDEFGHJKLMNPRSTUVWXYZ"
            TicketCharMode.MIXED -> "23456789abcdefghijkmnprstuvwxyz"
        }
        return buildString(length) { repeat(length) { append(alphabet[secureRandomIndex(alphabet.length)]) } }
    }

    /**
     * 32 characters drawn from 16 hex symbols give 128 random bits per id.
     */
    internal fun newId(): String = buildString(32) { repeat(32) { append("abcdef0123456789"[secureRandomIndex(16)]) } }

    /**
     * The status goes through valueOf, which throws on an unknown name. The credential type goes
     * through TicketCredentialType.parse.
     */
    internal fun TicketEntity.toDomain(): Ticket = Ticket(
        id = id,
        planId = planId,
        planName = planName,
        username = username,
        password = password,
        credentialType = TicketCredentialType.parse(credentialType),
        status = TicketStatus.valueOf(status),
        createdAtEpochMs = createdAtEpochMs,
        expiresAtEpochMs = expiresAtEpochMs,
        price = price,
        routerId = routerId,
        operatorId = operatorId,
        comment = comment,
        sellingPrice = sellingPrice,
        hotspotDns = hotspotDns,
    )

}
