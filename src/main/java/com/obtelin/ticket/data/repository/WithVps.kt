/*
 * Runs a block in a VPS context.
 */
package com.obtelin.ticket.data.repository

/**
 * Invokes block directly with no wrapping.
 */
internal suspend fun <T> withVps(block: suspend () -> T): T = block()
