/*
 * Defines the database entry point, whose companion hands schema lookup and construction from a
 * SqlDriver to extension members on the interface's class.
 */
package com.obtelin.ticket.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obtelin.ticket.db.shared.newInstance
import com.obtelin.ticket.db.shared.schema

public interface ObteLinDatabase : Transacter {
  public val obteLinDatabaseQueries: ObteLinDatabaseQueries

  public companion object {
    /**
     * A getter, so each read delegates again; nothing is cached here.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ObteLinDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): ObteLinDatabase =
        ObteLinDatabase::class.newInstance(driver)
  }
}
