/*
 * The Koin module of the desktop start: it creates the real classes as the program joins them.
 */
package com.obtelin.ticket.di

import app.cash.sqldelight.db.SqlDriver
import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.WanGuard
import com.obtelin.ticket.data.control.AntiShare
import com.obtelin.ticket.data.control.DataRegulator
import com.obtelin.ticket.data.control.TelegramAlerts
import com.obtelin.ticket.data.control.TicketPurge
import com.obtelin.ticket.data.control.TrafficMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.platform.BluetoothPrinter
import com.obtelin.ticket.platform.DatabaseDriverFactory
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.platform.ShareHelper
import org.koin.core.module.Module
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

    // core

    // cloud

    // router services

    // boost and control
    single { NetBoost(get<RouterRepository>().routerOps()) }
    single { SmartTunnel(get<RouterRepository>().routerOps()) }
    single { WanGuard(get<RouterRepository>().routerOps()) }
    single { AntiShare(get<RouterRepository>().routerOps()) }
    single { DataRegulator(get<RouterRepository>().routerOps()) }
    single { TelegramAlerts(get<RouterRepository>().routerOps()) }
    single { TicketPurge(get<RouterRepository>().routerOps()) }
    single { TrafficMonitor(get<RouterRepository>().routerOps()) { System.currentTimeMillis() } }

    // setup, doctor, speed

    // remote access
}
