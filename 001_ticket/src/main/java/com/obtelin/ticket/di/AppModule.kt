/*
 * The Koin module of the desktop start: it creates the real classes as the program joins them.
 */
package com.obtelin.ticket.di

import app.cash.sqldelight.db.SqlDriver
import com.obtelin.ticket.data.doctor.RouterDoctor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.data.speed.SpeedDoctor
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

    // setup, doctor, speed
    factory { RouterDoctor(get<RouterRepository>().routerOps()) }
    factory { SpeedDoctor(get()) }

    // remote access
}
