package com.obtelin.ticket.ui.print

/** Options d'impression des tickets. */
data class VoucherPrintOptions(
    val showPrice: Boolean = true,
    val cutGuides: Boolean = false,
    val monochrome: Boolean = false,
    val footer: String = "",
)
