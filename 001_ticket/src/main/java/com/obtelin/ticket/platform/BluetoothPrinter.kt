/*
 * Printer stub for this platform: no paired devices are listed and every print returns false.
 */
package com.obtelin.ticket.platform

actual class BluetoothPrinter {
    actual suspend fun listPairedDevices(): List<PrinterDevice> {
        return emptyList()
    }

    actual suspend fun printEscPos(deviceAddress: String, data: ByteArray): Boolean {
        return false
    }
}
