/*
 * The Koin module of the desktop start: it creates the real classes as the program joins them.
 */
package com.obtelin.ticket.di

import app.cash.sqldelight.db.SqlDriver
import com.obtelin.ticket.data.access.DeviceAccessService
import com.obtelin.ticket.data.accounts.AccountService
import com.obtelin.ticket.data.assist.RemoteAssist
import com.obtelin.ticket.data.backup.BackupService
import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.WanGuard
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.cloud.JpVpsApiClient
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.conso.ConsumptionService
import com.obtelin.ticket.data.control.AntiShare
import com.obtelin.ticket.data.control.DataRegulator
import com.obtelin.ticket.data.control.TelegramAlerts
import com.obtelin.ticket.data.control.TicketPurge
import com.obtelin.ticket.data.control.TrafficMonitor
import com.obtelin.ticket.data.doctor.RouterDoctor
import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.expiry.ExpiryJournal
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.data.repository.VoucherBulkService
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouteCache
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.RouterScanner
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.data.speed.SpeedDoctor
import com.obtelin.ticket.data.update.AppUpdateService
import com.obtelin.ticket.data.update.RouterOsUpdateService
import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.data.wifi.WifiService
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.platform.BluetoothPrinter
import com.obtelin.ticket.platform.DatabaseDriverFactory
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.platform.ShareHelper
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Registers the desktop object graph with Koin. Each single is built lazily on its first request
 * and then shared for the life of the Koin context, while the two factory entries give a new
 * instance on every request. Constructor arguments come from get(), which Koin resolves by the
 * expected parameter type when the object is created. Because of that, the order of the
 * definitions here does not matter, but every requested type needs a matching definition or
 * resolution fails at runtime. SecureStorage feeds AppPreferences, and one SqlDriver is created
 * and handed to ObteLinDatabase.
 */
fun appModule(): Module = module {
    single { SecureStorage() }
    single { AppPreferences(get()) }
    // The explicit SqlDriver type makes the driver resolvable by that type. createDriver therefore
    // runs only once, on the first request.
    single<SqlDriver> { DatabaseDriverFactory().createDriver() }
    single { ObteLinDatabase(get()) }
    single { BluetoothPrinter() }
    single { ShareHelper() }
    single(definition = escPosPrinterServiceDefinition)
    single(definition = pdfTicketExporterDefinition)
    single(definition = qrPayloadFactoryDefinition)
    // routers
    single<RouteCache> { PrefsRouteCache(get()) }
    // bind registers this same instance under MikrotikClient as well, so asking for either type
    // returns one shared object. RouterOsApiClient and RouterOsClient are built inline and not
    // registered, so they can only be reached through this client.
    single { SmartMikrotikClient(RouterOsApiClient(get()), RouterOsClient(), get()) } bind MikrotikClient::class
    single { RouterRepository(get(), get(), get(), get(), get(), get()) }
    single { RouterScanner(get()) }

    // core
    single { ObteLinApiClient(get()) }
    single { JpVpsApiClient(get()) }
    single { CloudSession(get()) }
    single { CloudSyncBus() }
    single { PlanRepository(get(), get(), get(), get(), get()) }
    single { TicketRepository(get(), get(), get(), get(), get(), get(), get()) }
    single { VoucherBulkService(get(), get(), get(), get(), get()) }
    single { ExpiryJournal(get()) }
    single { ActivityAssistant(get(), get(), get()) }
    single { ExpiryGuardService(get(), get(), get(), get(), get()) }
    single { RouterMonitor(get(), get()) }

    // cloud
    single { CloudSyncService(get(), get(), get(), get(), get(), get(), get()) }
    single { BackupService(get(), get(), get()) }
    single { AppUpdateService(get(), get()) }

    // router services
    single<RouterOps> { get<RouterRepository>().routerOps() }
    single { VpnService(get()) }
    single { SiteFilter(get()) }
    single { FupService(get()) }
    single { BypassService(get()) }
    single { PppoeService(get()) }
    single { WifiService(get()) }
    single { CapsmanService(get()) }
    single { AccountService(get()) }
    single { RemoteAssist(get()) }
    single { DeviceAccessService(get()) }
    single { ConsumptionService(get()) }
    single { RouterOsUpdateService(get(), get()) }
    single { UserManagerService(get()) }

    // boost and control
    single { NetBoost(get()) }
    single { SmartTunnel(get()) }
    single { WanGuard(get()) }
    single { AntiShare(get()) }
    single { DataRegulator(get()) }
    single { TelegramAlerts(get()) }
    single { TicketPurge(get()) }
    // The clock is passed as a lambda, so the current time is read each time TrafficMonitor calls
    // it rather than being fixed when the singleton is built.
    single { TrafficMonitor(get()) { System.currentTimeMillis() } }

    // setup, doctor, speed
    factory { RouterDoctor(get()) }
    factory { SpeedDoctor(get()) }

    // remote access
}
