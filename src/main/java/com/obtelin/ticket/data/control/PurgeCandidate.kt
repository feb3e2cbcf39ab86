/*
 * Describes one entry flagged for purging, with its reason and detail text.
 */
package com.obtelin.ticket.data.control

data class PurgeCandidate(val id: String, val name: String, val profile: String, val reason: PurgeReason, val detail: String)
