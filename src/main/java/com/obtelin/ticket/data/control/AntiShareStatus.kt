/*
 * Immutable anti-share snapshot: three toggle flags, sharer, exempt and locked lists, plus a
 * fasttrack bypass flag.
 */
package com.obtelin.ticket.data.control

data class AntiShareStatus(
    val ttl: Boolean,
    val detect: Boolean,
    val deviceLock: Boolean,
    val sharers: List<Sharer>,
    val exempt: List<String>,
    val locked: List<LockedTicket>,
    val fasttrackBypassed: Boolean,
)
