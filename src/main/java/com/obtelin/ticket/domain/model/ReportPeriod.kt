/*
 * Serializable choice of report span: a day, a week or a month.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReportPeriod { DAY, WEEK, MONTH }
