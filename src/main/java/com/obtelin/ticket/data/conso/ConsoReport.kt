package com.obtelin.ticket.data.conso

import kotlinx.datetime.LocalDate

/** Rapport agrégé de conso. */
data class ConsoReport(
    val today: Long,
    val yesterday: Long,
    val cycleStart: LocalDate,
    val cycleEnd: LocalDate,
    val cycleTotal: Long,
    val previousCycleTotal: Long,
    val daysElapsed: Int,
    val daysInCycle: Int,
    val averagePerDay: Long,
    val projection: Long,
    val quotaBytes: Long?,
    val quotaFraction: Float?,
    val daily: List<Pair<LocalDate, Long>>,
    val interfaces: List<Pair<String, Long>>,
    val plans: List<Triple<String, Long, Long>>,
    val months: List<Pair<LocalDate, Long>>,
    val wan: List<String>,
)
