/*
 * The fixed set of report presets, with no range logic.
 */
package com.obtelin.ticket.data.report

enum class ReportPreset { LAST_7, LAST_30, MONTH, CUSTOM }
