/*
 * Enumerates ten ticket layouts; the order they are declared in sets each ordinal.
 */
package com.obtelin.ticket.ui.print

/** 10 designs de ticket. */
enum class VoucherDesign {
    CARD, COMPACT, TICKET, PREMIUM, MINIMAL, THERMAL, BUSINESS, HOTEL, STUDIO, ECO
}
