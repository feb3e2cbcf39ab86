package com.obtelin.ticket.di

import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.platform.BluetoothPrinter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Definición `single`: resuelve [BluetoothPrinter] del scope y crea el [EscPosPrinterService]. */
internal val escPosPrinterServiceDefinition: Scope.(ParametersHolder) -> EscPosPrinterService = {
    EscPosPrinterService(get<BluetoothPrinter>())
}
