/*
 * Immutable live WAN reading in which cause is nullable and equality compares every field.
 */
package com.obtelin.ticket.data.boost

data class WanLive(
    val down: Boolean,
    val fails: Int,
    val cause: WanCause?,
    val micro: Int,
    val onBackup: Boolean,
)
