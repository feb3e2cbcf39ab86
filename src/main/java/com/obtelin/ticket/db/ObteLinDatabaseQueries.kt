/*
 * The queries behind ObteLinDatabase, on the schema that ObteLinDatabaseImpl.Schema creates. Every
 * value is bound as a parameter; each write notifies the listeners of the tables it touches.
 */
package com.obtelin.ticket.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Each read method builds a lazy Select that runs its SQL through the driver only when executed,
 * and re-runs when any table it names is written. Each write method goes through write, which runs
 * the statement and then notifies listeners. Extending TransacterImpl provides transaction and
 * notifyQueries, which wipeBusinessData and write rely on.
 */
public class ObteLinDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {

  /** A read over [tables] whose parameters are bound by [bind]. */
  private inner class Select<out T : Any>(
    private val tables: Array<String>,
    private val sql: String,
    private val params: Int,
    private val bind: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener on every table in tables, so a write that names any of them marks
     * this query for re-execution.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    /**
     * A null identifier tells the driver there is no cached prepared statement to reuse, so the
     * statement is prepared on each execution; params must equal the number of ? placeholders in
     * sql.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, params, bind)
  }

  /**
   * params must match the placeholder count in sql, and tables must name every table the statement
   * changes, or listening queries on an unnamed table will not refresh.
   */
  private fun write(sql: String, params: Int, vararg tables: String,
      bind: SqlPreparedStatement.() -> Unit = {}) {
    // The statement runs before notification, so re-executed queries already see the change.
    driver.execute(null, sql, params, bind)
    // Notification happens even when the statement changed no rows; inside a transaction,
    // TransacterImpl holds the notifications until the transaction commits.
    notifyQueries(sql.hashCode()) { emit -> tables.forEach(emit) }
  }

  /**
   * Maps a TicketEntity row by column position, so SELECT * must return columns in the order
   * insertTicket binds them; only columns 8 (expiry) and 11 (operator) may be NULL, and a NULL
   * anywhere else makes !! throw.
   */
  private fun ticket(c: SqlCursor) = TicketEntity(c.getString(0)!!, c.getString(1)!!,
      c.getString(2)!!, c.getString(3)!!, c.getString(4)!!, c.getString(5)!!, c.getString(6)!!,
      c.getLong(7)!!, c.getLong(8), c.getDouble(9)!!, c.getString(10)!!, c.getString(11),
      c.getString(12)!!, c.getDouble(13)!!, c.getString(14)!!)

  /**
   * Seven columns in insertSale's bind order; only column 5, the operator, may be NULL.
   */
  private fun sale(c: SqlCursor) = SaleEntity(c.getString(0)!!, c.getString(1)!!,
      c.getString(2)!!, c.getDouble(3)!!, c.getLong(4)!!, c.getString(5), c.getString(6)!!)

  /**
   * Eighteen columns in insertPlan's bind order; columns 3, 4, 8, 12, 13 and 14 may be NULL,
   * matching the nullable parameters of insertPlan.
   */
  private fun plan(c: SqlCursor) = PlanEntity(c.getString(0)!!, c.getString(1)!!, c.getLong(2)!!,
      c.getLong(3), c.getString(4), c.getDouble(5)!!, c.getString(6)!!, c.getString(7)!!,
      c.getString(8), c.getLong(9)!!, c.getDouble(10)!!, c.getLong(11)!!, c.getString(12),
      c.getString(13), c.getString(14), c.getString(15)!!, c.getString(16)!!, c.getString(17)!!)

  /**
   * Reads all 23 columns as non-null, Long at indexes 3, 6, 7, 9 to 12 and 14 to 17, String
   * elsewhere, the same split insertRouter binds by runtime type.
   */
  private fun router(c: SqlCursor) = selectAllRoutersMapper(c.getString(0)!!, c.getString(1)!!,
      c.getString(2)!!, c.getLong(3)!!, c.getString(4)!!, c.getString(5)!!, c.getLong(6)!!,
      c.getLong(7)!!, c.getString(8)!!, c.getLong(9)!!, c.getLong(10)!!, c.getLong(11)!!,
      c.getLong(12)!!, c.getString(13)!!, c.getLong(14)!!, c.getLong(15)!!, c.getLong(16)!!,
      c.getLong(17)!!, c.getString(18)!!, c.getString(19)!!, c.getString(20)!!, c.getString(21)!!,
      c.getString(22)!!)

  /**
   * Shared by every ticket read, so each of them refreshes after any TicketEntity write.
   */
  private val tickets = arrayOf("TicketEntity")
  /**
   * Each side is a substring match built by concatenation; for the text "abc", username "xabcy"
   * matches, and in SQLite LIKE ignores ASCII case by default.
   */
  private val byQuery = "(username LIKE '%' || ? || '%' OR planName LIKE '%' || ? || '%')"

  // ── Tickets ──────────────────────────────────────────────────────────────────────────────────

  public fun selectAllTickets(): Query<TicketEntity> = Select(tickets,
      "SELECT * FROM TicketEntity ORDER BY createdAtEpochMs DESC", 0, {}, ::ticket)

  /**
   * q is matched against username and q_ against planName, so passing the same text twice searches
   * both columns.
   */
  public fun selectTicketsByQuery(q: String, q_: String): Query<TicketEntity> = Select(tickets,
      "SELECT * FROM TicketEntity WHERE $byQuery ORDER BY createdAtEpochMs DESC", 2,
      { bindString(0, q); bindString(1, q_) }, ::ticket)

  /**
   * Only exact routerId matches are returned, newest first.
   */
  public fun selectTicketsByRouter(routerId: String): Query<TicketEntity> = Select(tickets,
      "SELECT * FROM TicketEntity WHERE routerId = ? ORDER BY createdAtEpochMs DESC", 1,
      { bindString(0, routerId) }, ::ticket)

  /**
   * Bind order follows placeholder order: routerId first, then the two search texts.
   */
  public fun selectTicketsByQueryRouter(routerId: String, q: String, q_: String): Query<TicketEntity> =
      Select(tickets,
          "SELECT * FROM TicketEntity WHERE routerId = ? AND $byQuery ORDER BY createdAtEpochMs DESC",
          3, { bindString(0, routerId); bindString(1, q); bindString(2, q_) }, ::ticket)

  /** Tickets of a router created in [start, end). */
  public fun selectReportTickets(routerId: String, start: Long, end: Long): Query<TicketEntity> =
      Select(tickets,
          "SELECT * FROM TicketEntity WHERE routerId = ? AND createdAtEpochMs >= ? AND createdAtEpochMs < ?",
          3, { bindString(0, routerId); bindLong(1, start); bindLong(2, end) }, ::ticket)

  /** ACTIVE tickets of a router whose expiry is at or before [now]. */
  public fun selectExpiredActiveTicketsByRouter(routerId: String, now: Long):
      Query<SelectExpiredActiveTicketsByRouter> = Select(tickets,
      "SELECT * FROM TicketEntity WHERE routerId = ? AND status = 'ACTIVE' " +
          "AND expiresAtEpochMs IS NOT NULL AND expiresAtEpochMs <= ?",
      2, { bindString(0, routerId); bindLong(1, now) }) { c ->
    ticket(c).run {
      // The SQL keeps only rows whose expiry is not NULL, so the !! on expiresAtEpochMs holds and
      // the result type can carry it as non-null.
      SelectExpiredActiveTicketsByRouter(id, planId, planName, username, password, credentialType,
          status, createdAtEpochMs, expiresAtEpochMs!!, price, routerId, operatorId, comment,
          sellingPrice, hotspotDns)
    }
  }

  /** Inserts a ticket, replacing the row with the same id. */
  public fun insertTicket(
    id: String,
    planId: String,
    planName: String,
    username: String,
    password: String,
    credentialType: String,
    status: String,
    createdAtEpochMs: Long,
    expiresAtEpochMs: Long?,
    price: Double,
    routerId: String,
    operatorId: String?,
    comment: String,
    sellingPrice: Double,
    hotspotDns: String,
  ) {
    // Values are positional, so the bind order below must follow the table's column order; on an
    // id conflict SQLite deletes the old row and inserts this one.
    write("INSERT OR REPLACE INTO TicketEntity VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        15, "TicketEntity") {
      bindString(0, id); bindString(1, planId); bindString(2, planName); bindString(3, username)
      bindString(4, password); bindString(5, credentialType); bindString(6, status)
      // A null expiresAtEpochMs is bound as SQL NULL, meaning the ticket has no expiry and
      // selectExpiredActiveTicketsByRouter never returns it.
      bindLong(7, createdAtEpochMs); bindLong(8, expiresAtEpochMs); bindDouble(9, price)
      bindString(10, routerId); bindString(11, operatorId); bindString(12, comment)
      bindDouble(13, sellingPrice); bindString(14, hotspotDns)
    }
  }

  /**
   * Changes at most the rows with that id; an unknown id changes nothing, but listeners are still
   * notified.
   */
  public fun updateTicketStatus(status: String, id: String) {
    write("UPDATE TicketEntity SET status = ? WHERE id = ?", 2, "TicketEntity") {
      bindString(0, status); bindString(1, id)
    }
  }

  /** A voucher removed from the router: its ticket row is invalidated. */
  public fun markTicketRemoved(routerId: String, username: String) {
    // Matching is by router and username, not by id, so every ticket row of that router with that
    // username is invalidated, whether that is none, one or several.
    write("UPDATE TicketEntity SET status = 'INVALIDATED' WHERE routerId = ? AND username = ?", 2,
        "TicketEntity") { bindString(0, routerId); bindString(1, username) }
  }

  // ── Sales ────────────────────────────────────────────────────────────────────────────────────

  public fun insertSale(
    id: String,
    ticketId: String,
    planName: String,
    amount: Double,
    soldAtEpochMs: Long,
    operatorId: String?,
    routerId: String,
  ) {
    // Same replace-by-id semantics as insertTicket; the seven values follow the column order that
    // sale() reads.
    write("INSERT OR REPLACE INTO SaleEntity VALUES (?, ?, ?, ?, ?, ?, ?)", 7, "SaleEntity") {
      bindString(0, id); bindString(1, ticketId); bindString(2, planName); bindDouble(3, amount)
      // A null operatorId is stored as NULL, which sale() allows at index 5.
      bindLong(4, soldAtEpochMs); bindString(5, operatorId); bindString(6, routerId)
    }
  }

  /** Sales sold between [from] and [to], both included. */
  public fun selectSalesBetween(from: Long, to: Long): Query<SaleEntity> = Select(
      arrayOf("SaleEntity"),
      "SELECT * FROM SaleEntity WHERE soldAtEpochMs BETWEEN ? AND ? ORDER BY soldAtEpochMs", 2,
      { bindLong(0, from); bindLong(1, to) }, ::sale)

  /**
   * BETWEEN includes both ends, so a sale at exactly to is counted; results are oldest first.
   */
  public fun selectSalesBetweenRouter(routerId: String, from: Long, to: Long): Query<SaleEntity> =
      Select(arrayOf("SaleEntity"),
          "SELECT * FROM SaleEntity WHERE routerId = ? AND soldAtEpochMs BETWEEN ? AND ? ORDER BY soldAtEpochMs",
          3, { bindString(0, routerId); bindLong(1, from); bindLong(2, to) }, ::sale)

  /** The last [limit] sales of a router, newest first. */
  public fun selectRecentSalesRouter(routerId: String, limit: Long): Query<SaleEntity> = Select(
      arrayOf("SaleEntity"),
      "SELECT * FROM SaleEntity WHERE routerId = ? ORDER BY soldAtEpochMs DESC LIMIT ?", 2,
      { bindString(0, routerId); bindLong(1, limit) }, ::sale)

  /**
   * Rewrites only the amount; the rest of the sale row is left as it was.
   */
  public fun updateSaleAmount(amount: Double, id: String) {
    write("UPDATE SaleEntity SET amount = ? WHERE id = ?", 2, "SaleEntity") {
      bindDouble(0, amount); bindString(1, id)
    }
  }

  /** Gives the sales that carry no router to [routerId]. */
  public fun backfillSaleRouter(routerId: String) {
    // Only rows whose routerId is the empty string are changed; rows with another router, or a
    // NULL routerId, are left as they are.
    write("UPDATE SaleEntity SET routerId = ? WHERE routerId = ''", 1, "SaleEntity") {
      bindString(0, routerId)
    }
  }

  // ── Plans ────────────────────────────────────────────────────────────────────────────────────

  public fun selectAllPlans(): Query<PlanEntity> = Select(arrayOf("PlanEntity"),
      "SELECT * FROM PlanEntity ORDER BY name", 0, {}, ::plan)

  /**
   * Exact routerId match, ordered by plan name.
   */
  public fun selectPlansByRouter(routerId: String): Query<PlanEntity> = Select(arrayOf("PlanEntity"),
      "SELECT * FROM PlanEntity WHERE routerId = ? ORDER BY name", 1, { bindString(0, routerId) },
      ::plan)

  /**
   * Returns every row with that id; insertPlan replaces on id conflict, so this is expected to be
   * zero or one row.
   */
  public fun selectPlanById(id: String): Query<PlanEntity> = Select(arrayOf("PlanEntity"),
      "SELECT * FROM PlanEntity WHERE id = ?", 1, { bindString(0, id) }, ::plan)

  /** Inserts a plan in column order, replacing the row with the same id. */
  public fun insertPlan(
    id: String,
    name: String,
    durationMinutes: Long,
    dataLimitBytes: Long?,
    rateLimit: String?,
    price: Double,
    currency: String,
    timeType: String,
    routerProfileName: String?,
    sharedUsers: Long,
    sellingPrice: Double,
    lockUser: Long,
    addressPool: String?,
    parentQueue: String?,
    validity: String?,
    gracePeriod: String,
    expiryMode: String,
    routerId: String,
  ) {
    // Eighteen positional values; the bind indexes below must follow the table's column order,
    // which plan() reads back.
    write("INSERT OR REPLACE INTO PlanEntity VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        18, "PlanEntity") {
      bindString(0, id); bindString(1, name); bindLong(2, durationMinutes)
      bindLong(3, dataLimitBytes); bindString(4, rateLimit); bindDouble(5, price)
      bindString(6, currency); bindString(7, timeType); bindString(8, routerProfileName)
      bindLong(9, sharedUsers); bindDouble(10, sellingPrice); bindLong(11, lockUser)
      bindString(12, addressPool); bindString(13, parentQueue); bindString(14, validity)
      bindString(15, gracePeriod); bindString(16, expiryMode); bindString(17, routerId)
    }
  }

  /**
   * Only the PlanEntity row is deleted, and only PlanEntity listeners are notified; tickets that
   * stored this plan's id and name keep them.
   */
  public fun deletePlan(id: String) {
    write("DELETE FROM PlanEntity WHERE id = ?", 1, "PlanEntity") { bindString(0, id) }
  }

  /** Gives the plans that carry no router to [routerId]. */
  public fun backfillPlanRouter(routerId: String) {
    // Same rule as backfillSaleRouter: only empty-string routerIds are rewritten.
    write("UPDATE PlanEntity SET routerId = ? WHERE routerId = ''", 1, "PlanEntity") {
      bindString(0, routerId)
    }
  }

  // ── Voucher archive (trash) ──────────────────────────────────────────────────────────────────

  public fun archiveVoucher(
    id: String,
    routerId: String,
    username: String,
    rowJson: String,
    reason: String,
    archivedAt: Long,
  ) {
    // The seventh column, restoredAt, is always written as NULL, so re-archiving an id that was
    // restored puts it back into selectArchivedVouchers.
    write("INSERT OR REPLACE INTO VoucherArchive VALUES (?, ?, ?, ?, ?, ?, NULL)", 6,
        "VoucherArchive") {
      bindString(0, id); bindString(1, routerId); bindString(2, username); bindString(3, rowJson)
      bindString(4, reason); bindLong(5, archivedAt)
    }
  }

  /** The router's archived vouchers not yet restored, newest first. */
  public fun selectArchivedVouchers(routerId: String): Query<VoucherArchive> = Select(
      arrayOf("VoucherArchive"),
      "SELECT * FROM VoucherArchive WHERE routerId = ? AND restoredAt IS NULL ORDER BY archivedAt DESC",
      1, { bindString(0, routerId) }) { c ->
    VoucherArchive(c.getString(0)!!, c.getString(1)!!, c.getString(2)!!, c.getString(3)!!,
        c.getString(4)!!, c.getLong(5)!!, c.getLong(6))
  }

  /**
   * Setting restoredAt hides the entry from selectArchivedVouchers but keeps the row until
   * purgeVoucherArchive removes it.
   */
  public fun markVoucherRestored(restoredAt: Long, id: String) {
    write("UPDATE VoucherArchive SET restoredAt = ? WHERE id = ?", 2, "VoucherArchive") {
      bindLong(0, restoredAt); bindString(1, id)
    }
  }

  /** Drops the archive entries archived before [cutoff]. */
  public fun purgeVoucherArchive(cutoff: Long) {
    // The comparison is strict and ignores restoredAt, so restored and unrestored entries older
    // than cutoff are both removed.
    write("DELETE FROM VoucherArchive WHERE archivedAt < ?", 1, "VoucherArchive") {
      bindLong(0, cutoff)
    }
  }

  // ── Routers ──────────────────────────────────────────────────────────────────────────────────

  public fun selectAllRouters(): Query<RouterEntity> = Select(arrayOf("RouterEntity"),
      "SELECT * FROM RouterEntity ORDER BY name", 0, {}, ::router)

  /**
   * With no ORDER BY, if several rows had isActive = 1, which one is returned is not defined;
   * setActiveRouter leaves at most one.
   */
  public fun selectActiveRouter(): Query<RouterEntity> = Select(arrayOf("RouterEntity"),
      "SELECT * FROM RouterEntity WHERE isActive = 1 LIMIT 1", 0, {}, ::router)

  /** Inserts a router, replacing the row with the same id. */
  public fun insertRouter(r: RouterEntity) {
    // Twenty-three positional values, in the order listed below.
    write("INSERT OR REPLACE INTO RouterEntity VALUES " +
        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 23, "RouterEntity") {
      // Each property is bound by its runtime type: a Long goes to bindLong, and anything else is
      // cast to String, so every listed property must be a non-null Long or String or the cast
      // fails.
      listOf(r.id, r.name, r.host, r.port, r.username, r.password, r.useTls, r.isActive,
          r.remoteHost, r.useRemote, r.sshPort, r.winboxPort, r.webPort, r.cloudDnsName,
          r.remoteApiPort, r.remoteWinboxPort, r.remoteSshPort, r.remoteWebPort, r.identityName,
          r.boardName, r.serialNumber, r.systemId, r.directPublicHost).forEachIndexed { i, v ->
        if (v is Long) bindLong(i, v) else bindString(i, v as String)
      }
    }
  }

  /** Marks [id] as the one active router. */
  public fun setActiveRouter(id: String) {
    // The comparison gives 1 for the matching row and 0 for all others; with routers A, B and C,
    // setActiveRouter("B") leaves only B active, and an unknown id leaves none active.
    write("UPDATE RouterEntity SET isActive = (id = ?)", 1, "RouterEntity") { bindString(0, id) }
  }

  /**
   * Deleting the active router leaves no row with isActive = 1, so selectActiveRouter then returns
   * nothing.
   */
  public fun deleteRouter(id: String) {
    write("DELETE FROM RouterEntity WHERE id = ?", 1, "RouterEntity") { bindString(0, id) }
  }

  /** Empties every business table (routers, plans, tickets, sales, sessions, trash). */
  public fun wipeBusinessData() {
    // Includes SessionObservation, which no other method here reads or writes.
    val tables = listOf("RouterEntity", "PlanEntity", "TicketEntity", "SaleEntity", "SessionObservation",
        "VoucherArchive")
    // All six deletes commit together or not at all, and each write names its own table so every
    // affected query refreshes after the commit.
    transaction { tables.forEach { write("DELETE FROM $it", 0, it) } }
  }
}
