/*
 * Result of one network check: state, explanation, optional remedy text and related rules.
 */
package com.obtelin.ticket.data.boost

data class NetCheck(
    val id: String,
    val title: String,
    val state: CheckState,
    val detail: String,
    val fixId: String? = null,
    val rules: List<BlockingRule> = emptyList(),
)
