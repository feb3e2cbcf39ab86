/*
 * One rule attached to a NetCheck, with its path, identifier, summary and managed flag.
 */
package com.obtelin.ticket.data.boost

data class BlockingRule(
    val path: String,
    val id: String,
    val summary: String,
    val managed: Boolean,
)
