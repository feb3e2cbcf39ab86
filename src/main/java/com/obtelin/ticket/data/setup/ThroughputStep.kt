package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

/**
 * Throughput step of the router setup: delegates to [RouterAutoSetup.optimizeThroughput] with the
 * current WAN out-interface.
 */
internal suspend fun throughputStep(
    client: MikrotikClient,
    audit: RouterAutoSetup.Audit,
    options: RouterAutoSetup.Options,
    wan: String,
    wanOut: Ref.ObjectRef<String>,
): String? = RouterAutoSetup.optimizeThroughput(client, audit, options, wan, wanOut.element)
