/*
 * The Koin module of the desktop start: it creates the real classes as the program joins them.
 */
package com.obtelin.ticket.di

import app.cash.sqldelight.db.SqlDriver
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouteCache
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.RouterScanner
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.platform.BluetoothPrinter
import com.obtelin.ticket.platform.DatabaseDriverFactory
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.platform.ShareHelper
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

fun appModule(): Module = module {
    single { SecureStorage() }
    single { AppPreferences(get()) }
    single<SqlDriver> { DatabaseDriverFactory().createDriver() }
    single { ObteLinDatabase(get()) }
    single { BluetoothPrinter() }
    single { ShareHelper() }
    single(definition = escPosPrinterServiceDefinition)
    single(definition = pdfTicketExporterDefinition)
    single(definition = qrPayloadFactoryDefinition)
    // routers
    single<RouteCache> { PrefsRouteCache(get()) }
    single { SmartMikrotikClient(RouterOsApiClient(get()), RouterOsClient(), get()) } bind MikrotikClient::class
    single { RouterRepository(get(), get(), get()) }
    single { RouterScanner(get()) }

    // core

    // cloud

    // router services

    // boost and control

    // setup, doctor, speed

    // remote access
}
