package com.obtelin.ticket.di

import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.platform.ShareHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Definición `single`: resuelve [ShareHelper] del scope y crea el [PdfTicketExporter]. */
internal val pdfTicketExporterDefinition: Scope.(ParametersHolder) -> PdfTicketExporter = {
    PdfTicketExporter(get<ShareHelper>())
}
