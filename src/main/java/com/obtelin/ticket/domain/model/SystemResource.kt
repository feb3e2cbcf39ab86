/*
 * Holds one serializable snapshot of device resource figures and derives used-memory and used-disk
 * percentages from the free and total amounts.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SystemResource(
    val identity: String = "MikroTik",
    val version: String = "",
    val boardName: String = "",
    val uptime: String = "",
    val cpuLoadPercent: Int = 0,
    val freeMemory: Long = 0,
    val totalMemory: Long = 0,
    val freeHdd: Long = 0,
    val totalHdd: Long = 0,
) {
    /**
     * Integer division truncates, so total 1000 and free 250 give 75; a zero total returns 0
     * instead of dividing by zero.
     */
    val usedMemoryPercent: Int
        get() = if (totalMemory > 0) ((totalMemory - freeMemory) * 100 / totalMemory).toInt() else 0
    val usedHddPercent: Int
        get() = if (totalHdd > 0) ((totalHdd - freeHdd) * 100 / totalHdd).toInt() else 0
}
