package com.obtelin.ticket.data.boost

/** Gateway and internet probe results with a verdict. */
data class QualityReport(
    val gateway: PathQuality?,
    val internet: PathQuality,
    val verdict: String,
    val culprit: String,
)
