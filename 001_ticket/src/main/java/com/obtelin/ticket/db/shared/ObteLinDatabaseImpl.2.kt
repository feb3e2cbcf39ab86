package com.obtelin.ticket.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obtelin.ticket.db.ObteLinDatabase
import kotlin.reflect.KClass

// Exposes the generated schema of ObteLinDatabase
public val KClass<ObteLinDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ObteLinDatabaseImpl.Schema

// Factory function to create a new ObteLinDatabase instance
public fun KClass<ObteLinDatabase>.newInstance(driver: SqlDriver): ObteLinDatabase =
    ObteLinDatabaseImpl(driver)
