/*
 * Printer stub for this platform: no paired devices are listed and every print returns false.
 */
package com.obtelin.ticket.platform

class BluetoothPrinter {
    suspend fun listPairedDevices(): List<PrinterDevice> {
        return emptyList()
    }

    suspend fun printEscPos(deviceAddress: String, data: ByteArray): Boolean {
        return false
    }
}
