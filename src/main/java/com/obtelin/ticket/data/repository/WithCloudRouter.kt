/*
 * Runs a block with a cloud router id.
 */
package com.obtelin.ticket.data.repository

/**
 * Passes id straight to block with no setup around it.
 */
private suspend fun <T> withCloudRouter(id: String, block: suspend (String) -> T): T =
    block(id)
