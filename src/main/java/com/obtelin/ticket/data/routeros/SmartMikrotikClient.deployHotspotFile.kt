/*
 * Binds path and content now, and the returned block deploys them on the client passed later.
 */
package com.obtelin.ticket.data.routeros

internal fun deployHotspotFileBlock(
    relativePath: String,
    content: String,
): suspend (MikrotikClient) -> Result<Unit> =
    { it.deployHotspotFile(relativePath, content) }
