/*
 * Builds and upgrades the SQLite schema behind ObteLinDatabase through SQLDelight's SqlDriver.
 * create lays down all six tables and both indexes in their version 11 shape for an empty
 * database. For an older database, migrate splits the version range at each AfterVersion callback
 * and calls migrateInternal on each piece, so each callback sees the schema exactly as of its
 * version. Inside migrateInternal, step k runs only when oldVersion <= k < newVersion. Because of
 * that test, the split calls never repeat a step.
 */
package com.obtelin.ticket.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.ObteLinDatabaseQueries
import kotlin.reflect.KClass

/**
 * Hands one SqlDriver to both the transaction support inherited from TransacterImpl and the query
 * object below, so queries and transactions go through the same driver.
 */
internal class ObteLinDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), ObteLinDatabase {
  /**
   * Built once at construction from the same driver and exposed through the ObteLinDatabase
   * interface.
   */
  public override val obteLinDatabaseQueries: ObteLinDatabaseQueries =
      ObteLinDatabaseQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Older databases are brought up to this number by migrate; at 11 the highest step that can
    // run is the one guarded by 10, since step k needs newVersion > k.
    public override val version: Long
      get() = 11

    // Writes every table already in its latest shape, including every column the numbered steps
    // below add, so a new database matches a fully migrated one; null means no cached statement
    // identifier and 0 means no bound parameters.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Flag columns such as useTls and isActive are INTEGER because SQLite has no boolean type;
      // ports default to 0 except sshPort 22 and winboxPort 8291, the same defaults steps 2 and 5
      // use.
      driver.execute(null, """
          |CREATE TABLE RouterEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    host TEXT NOT NULL,
          |    port INTEGER NOT NULL,
          |    username TEXT NOT NULL,
          |    password TEXT NOT NULL,
          |    useTls INTEGER NOT NULL DEFAULT 0,
          |    isActive INTEGER NOT NULL DEFAULT 0,
          |    remoteHost TEXT NOT NULL DEFAULT '',
          |    useRemote INTEGER NOT NULL DEFAULT 0,
          |    sshPort INTEGER NOT NULL DEFAULT 22,
          |    winboxPort INTEGER NOT NULL DEFAULT 8291,
          |    webPort INTEGER NOT NULL DEFAULT 0,
          |    cloudDnsName TEXT NOT NULL DEFAULT '',
          |    remoteApiPort INTEGER NOT NULL DEFAULT 0,
          |    remoteWinboxPort INTEGER NOT NULL DEFAULT 0,
          |    remoteSshPort INTEGER NOT NULL DEFAULT 0,
          |    remoteWebPort INTEGER NOT NULL DEFAULT 0,
          |    identityName TEXT NOT NULL DEFAULT '',
          |    boardName TEXT NOT NULL DEFAULT '',
          |    serialNumber TEXT NOT NULL DEFAULT '',
          |    systemId TEXT NOT NULL DEFAULT '',
          |    directPublicHost TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // A plan inserted without gracePeriod or expiryMode gets '5m' and 'REMOVE'; routerId
      // defaults to an empty string rather than NULL.
      driver.execute(null, """
          |CREATE TABLE PlanEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    durationMinutes INTEGER NOT NULL,
          |    dataLimitBytes INTEGER,
          |    rateLimit TEXT,
          |    price REAL NOT NULL,
          |    currency TEXT NOT NULL,
          |    timeType TEXT NOT NULL,
          |    routerProfileName TEXT,
          |    sharedUsers INTEGER NOT NULL DEFAULT 1,
          |    sellingPrice REAL NOT NULL DEFAULT 0,
          |    lockUser INTEGER NOT NULL DEFAULT 0,
          |    addressPool TEXT,
          |    parentQueue TEXT,
          |    validity TEXT,
          |    gracePeriod TEXT NOT NULL DEFAULT '5m',
          |    expiryMode TEXT NOT NULL DEFAULT 'REMOVE',
          |    routerId TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // The SQL comments inside this statement are sent to SQLite with it and skipped by its
      // parser; trimMargin only strips the leading '|' margin.
      driver.execute(null, """
          |CREATE TABLE TicketEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    planId TEXT NOT NULL,
          |    planName TEXT NOT NULL,
          |    username TEXT NOT NULL,
          |    password TEXT NOT NULL,
          |    credentialType TEXT NOT NULL,
          |    status TEXT NOT NULL,
          |    createdAtEpochMs INTEGER NOT NULL,
          |    expiresAtEpochMs INTEGER,
          |    price REAL NOT NULL,
          |    routerId TEXT NOT NULL,
          |    operatorId TEXT,
          |    comment TEXT NOT NULL DEFAULT '',
          |    sellingPrice REAL NOT NULL DEFAULT 0,
          |    -- Serveur hotspot choisi a la generation (dns-name de son profil) : vide = pas de serveur
          |    -- specifique choisi (ou "all") -> l'impression retombe sur le reglage global (AppPreferences.
          |    -- hotspotDns). Fige au ticket pour que reimprimer un vieux lot pointe vers le BON portail
          |    -- meme si le reglage global ou les serveurs du routeur ont change depuis.
          |    hotspotDns TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // ticketId is plain text with no foreign key, so removing a TicketEntity row leaves its
      // sales in place.
      driver.execute(null, """
          |CREATE TABLE SaleEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    ticketId TEXT NOT NULL,
          |    planName TEXT NOT NULL,
          |    amount REAL NOT NULL,
          |    soldAtEpochMs INTEGER NOT NULL,
          |    operatorId TEXT,
          |    routerId TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // ended is an INTEGER flag defaulting to 0; uptime is stored as text while bytesIn and
      // bytesOut are integers.
      driver.execute(null, """
          |CREATE TABLE SessionObservation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    routerId TEXT NOT NULL,
          |    sessionId TEXT NOT NULL,
          |    username TEXT NOT NULL,
          |    address TEXT NOT NULL,
          |    firstSeen INTEGER NOT NULL,
          |    lastSeen INTEGER NOT NULL,
          |    ended INTEGER NOT NULL DEFAULT 0,
          |    uptime TEXT NOT NULL,
          |    bytesIn INTEGER NOT NULL,
          |    bytesOut INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Step 10 below uses the same column list, so fresh and upgraded databases end with
      // identical columns; restoredAt is the only nullable one.
      driver.execute(null, """
          |CREATE TABLE VoucherArchive (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    routerId TEXT NOT NULL,
          |    username TEXT NOT NULL,
          |    rowJson TEXT NOT NULL,
          |    reason TEXT NOT NULL,
          |    archivedAt INTEGER NOT NULL,
          |    restoredAt INTEGER
          |)
          """.trimMargin(), 0)
      // routerId comes first, so the index serves lookups that fix routerId and then range or sort
      // by lastSeen, but not lookups on lastSeen alone.
      driver.execute(null, "CREATE INDEX session_router_time ON SessionObservation(routerId, lastSeen)", 0)
      // Same leading-column rule as above: routerId first, then archivedAt.
      driver.execute(null,
          "CREATE INDEX voucher_archive_router ON VoucherArchive(routerId, archivedAt)", 0)
      // QueryResult.Unit is the completed synchronous result that this SqlSchema type returns.
      return QueryResult.Unit
    }

    // Block k holds the changes from version k to k+1 and runs only when oldVersion <= k <
    // newVersion; for oldVersion 3 and newVersion 6 that is blocks 3, 4 and 5, in source order.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Because the test is <= rather than ==, this block also runs for oldVersion 0.
      if (oldVersion <= 1 && newVersion > 1) {
        // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given; existing
        // rows take that default, so old plans read as sharedUsers 1 and sellingPrice 0.
        driver.execute(null,
            "ALTER TABLE PlanEntity ADD COLUMN sharedUsers INTEGER NOT NULL DEFAULT 1", 0)
        driver.execute(null,
            "ALTER TABLE PlanEntity ADD COLUMN sellingPrice REAL NOT NULL DEFAULT 0", 0)
        driver.execute(null,
            "ALTER TABLE PlanEntity ADD COLUMN lockUser INTEGER NOT NULL DEFAULT 0", 0)
        // These three columns are nullable, so existing plans get NULL and need no default.
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN addressPool TEXT", 0)
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN parentQueue TEXT", 0)
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN validity TEXT", 0)
        driver.execute(null,
            "ALTER TABLE PlanEntity ADD COLUMN gracePeriod TEXT NOT NULL DEFAULT '5m'", 0)
        driver.execute(null,
            "ALTER TABLE TicketEntity ADD COLUMN comment TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null,
            "ALTER TABLE TicketEntity ADD COLUMN sellingPrice REAL NOT NULL DEFAULT 0", 0)
      }
      // Existing routers get remoteHost '', useRemote 0, sshPort 22, winboxPort 8291 and webPort
      // 0, the same defaults create declares.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN remoteHost TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN useRemote INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN sshPort INTEGER NOT NULL DEFAULT 22", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN winboxPort INTEGER NOT NULL DEFAULT 8291", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN webPort INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN cloudDnsName TEXT NOT NULL DEFAULT ''", 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null,
            "ALTER TABLE PlanEntity ADD COLUMN expiryMode TEXT NOT NULL DEFAULT 'REMOVE'", 0)
      }
      // Plans and sales that exist before this step all carry routerId '' until something rewrites
      // them.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null,
            "ALTER TABLE PlanEntity ADD COLUMN routerId TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null,
            "ALTER TABLE SaleEntity ADD COLUMN routerId TEXT NOT NULL DEFAULT ''", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN remoteApiPort INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN remoteWinboxPort INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN remoteSshPort INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN remoteWebPort INTEGER NOT NULL DEFAULT 0", 0)
      }
      // Existing routers get empty strings for all four identity columns through the defaults.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN identityName TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN boardName TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN serialNumber TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN systemId TEXT NOT NULL DEFAULT ''", 0)
      }
      // This CREATE has no IF NOT EXISTS, unlike step 10, so it succeeds only when
      // SessionObservation is absent.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null,
            """
            |CREATE TABLE SessionObservation (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    routerId TEXT NOT NULL,
            |    sessionId TEXT NOT NULL,
            |    username TEXT NOT NULL,
            |    address TEXT NOT NULL,
            |    firstSeen INTEGER NOT NULL,
            |    lastSeen INTEGER NOT NULL,
            |    ended INTEGER NOT NULL DEFAULT 0,
            |    uptime TEXT NOT NULL,
            |    bytesIn INTEGER NOT NULL,
            |    bytesOut INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        // Created right after the table, so upgraded databases get the same index that create
        // builds.
        driver.execute(null, "CREATE INDEX session_router_time ON SessionObservation(routerId, lastSeen)", 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null,
            "ALTER TABLE RouterEntity ADD COLUMN directPublicHost TEXT NOT NULL DEFAULT ''", 0)
      }
      // Every ticket made before this step gets hotspotDns '' through the default.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null,
            "ALTER TABLE TicketEntity ADD COLUMN hotspotDns TEXT NOT NULL DEFAULT ''", 0)
      }
      // IF NOT EXISTS on both statements lets this step finish without error even when the table
      // or the index is already present.
      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(null,
            """
            |CREATE TABLE IF NOT EXISTS VoucherArchive (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    routerId TEXT NOT NULL,
            |    username TEXT NOT NULL,
            |    rowJson TEXT NOT NULL,
            |    reason TEXT NOT NULL,
            |    archivedAt INTEGER NOT NULL,
            |    restoredAt INTEGER
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX IF NOT EXISTS voucher_archive_router ON VoucherArchive(routerId, archivedAt)", 0)
      }
      return QueryResult.Unit
    }

    // A callback is honoured only when its afterVersion lies in oldVersion..newVersion-1; the
    // filter drops any other callback.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Holds the version the schema has reached, so each migrateInternal call starts where the
      // previous one stopped.
      var lastVersion = oldVersion
      // Worked case: with oldVersion 8, newVersion 11 and one callback at 9, migrateInternal(8,
      // 10) runs steps 8 and 9, the callback then sees version 10, and the tail call (10, 11) runs
      // step 10.
      callbacks.filter { it.afterVersion in (oldVersion..(newVersion - 1)) }.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(
          driver, lastVersion, callback.afterVersion + 1L)
        // Runs only after the steps up to its version, so the callback sees tables and columns as
        // of afterVersion + 1.
        callback.block(driver)
        // With two callbacks at the same afterVersion, the second migrateInternal call gets equal
        // old and new versions and runs no step, so no DDL is applied twice.
        lastVersion = callback.afterVersion + 1L
      }
      // Runs the steps after the last callback, or the whole range when there are no callbacks; it
      // is skipped when the last callback already ended at newVersion.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}

// Exposes the generated schema of ObteLinDatabase
public val KClass<ObteLinDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ObteLinDatabaseImpl.Schema

// Factory function to create a new ObteLinDatabase instance
public fun KClass<ObteLinDatabase>.newInstance(driver: SqlDriver): ObteLinDatabase =
    ObteLinDatabaseImpl(driver)
