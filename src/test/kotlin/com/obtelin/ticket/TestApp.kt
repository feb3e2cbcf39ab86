package com.obtelin.ticket

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudUser
import com.obtelin.ticket.data.cloud.SubscriptionState
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.di.appModule
import com.obtelin.ticket.shell.Shell
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.prefs.Preferences

/** The app as the start joins it, on cleared preferences and an in-memory database. */
fun testKoin(vararg extra: Module): Koin {
    Preferences.userRoot().node("obtelin/secure").clear()
    val memory = module {
        single<SqlDriver> { JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { ObteLinDatabase.Schema.create(it) } }
    }
    return koinApplication { modules(appModule(), memory, *extra) }.koin
}

/** Test code alone makes the cloud session paid (the signed-in user, else a test one): [maxRouters] routers, -1 = no cap. */
fun Koin.paid(maxRouters: Int = -1): Koin = also {
    val session = get<CloudSession>()
    session.setSession(session.user.value ?: CloudUser("u1", "ana@example.org"), SubscriptionState(active = true, maxRouters = maxRouters))
}

fun Koin.shell(): Shell = Shell(shellCommands(this), get())

/** Feeds [input] to the shell as `Main` runs it and returns everything it printed. */
fun Koin.session(input: String): String {
    val out = ByteArrayOutputStream()
    shell().run(input.reader().buffered(), PrintStream(out, true, "UTF-8"))
    return out.toString("UTF-8")
}

/** In-memory Java preferences for the tests (surefire names this factory), so each test starts clean. */
class MemoryPreferencesFactory : java.util.prefs.PreferencesFactory {
    private val root = MemoryPreferences(null, "")
    override fun systemRoot(): Preferences = root
    override fun userRoot(): Preferences = root
}

class MemoryPreferences(parent: MemoryPreferences?, name: String) : java.util.prefs.AbstractPreferences(parent, name) {
    private val values = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val children = HashMap<String, MemoryPreferences>()
    override fun putSpi(key: String, value: String) { values[key] = value }
    override fun getSpi(key: String): String? = values[key]
    override fun removeSpi(key: String) { values.remove(key) }
    override fun removeNodeSpi() {}
    override fun keysSpi(): Array<String> = values.keys.toTypedArray()
    override fun childrenNamesSpi(): Array<String> = children.keys.toTypedArray()
    override fun childSpi(name: String): java.util.prefs.AbstractPreferences = children.getOrPut(name) { MemoryPreferences(this, name) }
    override fun syncSpi() {}
    override fun flushSpi() {}
}
