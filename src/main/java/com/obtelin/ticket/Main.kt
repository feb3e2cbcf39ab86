/*
 * The desktop start: starts Koin with the app module and opens the command shell on standard input.
 */
package com.obtelin.ticket

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.di.appModule
import com.obtelin.ticket.shell.Command
import com.obtelin.ticket.shell.Shell
import com.obtelin.ticket.shell.boostCommands
import com.obtelin.ticket.shell.cloudCommands
import com.obtelin.ticket.shell.controlCommands
import com.obtelin.ticket.shell.coreCommands
import com.obtelin.ticket.shell.remoteCommands
import com.obtelin.ticket.shell.routerCommands
import com.obtelin.ticket.shell.servicesCommands
import com.obtelin.ticket.shell.settingsCommands
import com.obtelin.ticket.shell.setupCommands
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.Koin
import org.koin.core.context.startKoin

/** Every command of the shell, from the classes as [koin] joins them. */
fun shellCommands(koin: Koin): List<Command> = listOf(
    settingsCommands(koin.get()),
    // routers
    routerCommands(koin),

    // core
    coreCommands(koin),

    // cloud
    cloudCommands(koin),

    // router services
    servicesCommands(koin),

    // boost and control
    boostCommands(koin),
    controlCommands(koin),

    // setup, doctor, speed
    setupCommands(koin),

    // remote access
    remoteCommands(koin),
).flatten()

fun main() {
    val koin = startKoin { modules(appModule()) }.koin
    // core: the router monitor runs in the background while the shell runs
    koin.get<RouterMonitor>().startIfEnabled(CoroutineScope(Dispatchers.Default))
    // cloud: the last signed-in session is restored (unverified until the cloud confirms it)
    koin.get<CloudSession>().restoreFromCache()
    // cloud: changes are pushed to the signed-in account's backup while the shell runs
    koin.get<CloudSyncService>().startAutoSync()
    Shell(shellCommands(koin), koin.get()).run(System.`in`.bufferedReader(), System.out)
}
