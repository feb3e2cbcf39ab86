/*
 * Serializable wrapper for an invoice list that defaults to empty when absent.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class InvoicesResponse(val invoices: List<Invoice> = emptyList())
