package com.obtelin.ticket.platform

/** Une imprimante appairée : nom affiché et adresse passée comme `deviceAddress`. */
data class PrinterDevice(val name: String, val address: String)
