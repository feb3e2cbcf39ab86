/*
 * Opens the app's SQLite database over JDBC as obtelin.db in the desktop data directory, handing
 * the driver the generated schema.
 */
package com.obtelin.ticket.platform

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import com.obtelin.ticket.db.ObteLinDatabase

import java.io.File
import java.util.Properties

class DatabaseDriverFactory {
    fun createDriver(): SqlDriver =
        JdbcSqliteDriver(
            "jdbc:sqlite:${File(desktopDataDir(), "obtelin.db").absolutePath}",
            properties = Properties(),
            schema = ObteLinDatabase.Schema,
        )
}
