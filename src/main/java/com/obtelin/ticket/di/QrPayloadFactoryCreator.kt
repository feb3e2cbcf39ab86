package com.obtelin.ticket.di

import com.obtelin.ticket.data.print.QrPayloadFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Definición `single` de [QrPayloadFactory]; no tiene dependencias. */
internal val qrPayloadFactoryDefinition: Scope.(ParametersHolder) -> QrPayloadFactory = {
    QrPayloadFactory()
}
